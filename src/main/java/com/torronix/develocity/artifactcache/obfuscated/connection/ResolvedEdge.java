package com.torronix.develocity.artifactcache.obfuscated.connection;

import com.torronix.develocity.artifactcache.obfuscated.edge.Edge;
import com.torronix.develocity.artifactcache.obfuscated.server.CacheEndpoint;

/**
 * An edge paired with the {@link CacheEndpoint cache endpoint} to use for it.
 */
public record ResolvedEdge(Edge edge, CacheEndpoint endpoint) {}
