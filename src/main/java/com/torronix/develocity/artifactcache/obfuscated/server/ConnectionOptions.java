package com.torronix.develocity.artifactcache.obfuscated.server;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.List;

/**
 * How to connect to the server: its address, whether its TLS certificate is verified, and the proxies to go
 * through.
 *
 * <p>The one caller also passes fixed values for five further arguments (two empty lists, {@code false}, two
 * {@code null}s and {@code true}). What they stand for is not in the tree and nothing reads them, so they are
 * accepted and not kept.
 */
public final class ConnectionOptions {

    public final ConnectionFactory server;

    /**
     * False only when untrusted servers are allowed; certificates are then not verified.
     */
    public final boolean verifyCertificates;

    public final ProxyConfig proxy;

    public ConnectionOptions(ConnectionFactory server, List<?> unreadList, boolean verifyCertificates, boolean unreadFlag,
                             ProxyConfig proxy, @Nullable Object unreadFirst, @Nullable Object unreadSecond,
                             boolean unreadSecondFlag, List<?> unreadSecondList) {
        this.server = server;
        this.verifyCertificates = verifyCertificates;
        this.proxy = proxy;
    }
}
