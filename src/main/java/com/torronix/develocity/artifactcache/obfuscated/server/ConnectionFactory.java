package com.torronix.develocity.artifactcache.obfuscated.server;

import java.net.URI;

/**
 * The address of a server the CLI connects to, the server or an Edge node: its host, for looking up the
 * access key, its printable address, and the endpoints below it.
 */
public final class ConnectionFactory {

    private final URI uri;

    private ConnectionFactory(URI uri) {
        this.uri = uri;
    }

    /**
     * Throws {@link IllegalArgumentException} when the text is not a URI.
     */
    public static ConnectionFactory parse(String url) {
        return of(URI.create(url));
    }

    public static ConnectionFactory of(URI uri) {
        return new ConnectionFactory(uri);
    }

    /**
     * The host alone, without port, as access keys are registered by it.
     */
    public String host() {
        return uri.getHost();
    }

    public URI uri() {
        return uri;
    }

    public String address() {
        return uri.toString();
    }

    public CacheEndpoint endpoint(String... segments) {
        return new CacheEndpoint(uri).endpoint(segments);
    }
}
