package com.torronix.develocity.artifactcache.obfuscated.edge;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * The outcome of asking the server for an Edge: the Edge it named, none (both null), or the failure.
 */
public record EdgeResult(@Nullable Edge edge, @Nullable Throwable failure) {
}
