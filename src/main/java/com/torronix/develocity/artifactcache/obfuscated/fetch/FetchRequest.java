package com.torronix.develocity.artifactcache.obfuscated.fetch;

import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionOptions;

/**
 * A request for the Edge that the server names, made over the given connection.
 */
public record FetchRequest(ConnectionOptions connection) {
}
