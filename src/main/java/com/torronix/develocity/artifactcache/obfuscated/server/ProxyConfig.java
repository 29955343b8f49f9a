package com.torronix.develocity.artifactcache.obfuscated.server;

import java.net.ProxySelector;

/**
 * The proxies a connection goes through, as a {@link ProxySelector}.
 */
public record ProxyConfig(ProxySelector selector) {

    /**
     * The JVM's proxy settings (the {@code http.proxyHost}, {@code https.proxyHost} and {@code socksProxyHost}
     * system properties and their kin); without them, connections go direct.
     */
    public static ProxyConfig defaults() {
        return new ProxyConfig(ProxySelector.getDefault());
    }
}
