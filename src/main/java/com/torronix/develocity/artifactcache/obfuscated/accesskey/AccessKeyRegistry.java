package com.torronix.develocity.artifactcache.obfuscated.accesskey;

import java.util.Map;
import java.util.Optional;

/**
 * The access keys read from the {@link AccessKeySource sources}, by host. A registry is a snapshot: it does not
 * change when the sources do.
 */
public final class AccessKeyRegistry {

    private final Map<String, String> keysByHost;

    AccessKeyRegistry(Map<String, String> keysByHost) {
        this.keysByHost = Map.copyOf(keysByHost);
    }

    /**
     * Hosts match as exact strings: no case folding, and a port is not part of a host.
     */
    public Optional<String> keyFor(String host) {
        return Optional.ofNullable(keysByHost.get(host));
    }
}
