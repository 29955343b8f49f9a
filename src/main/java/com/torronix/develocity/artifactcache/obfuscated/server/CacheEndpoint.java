package com.torronix.develocity.artifactcache.obfuscated.server;

import java.net.URI;

/**
 * The base URL of a cache, e.g. an Edge node, and the URLs below it.
 */
public final class CacheEndpoint {

    public final URI url;

    CacheEndpoint(URI url) {
        this.url = url;
    }

    public String urlString() {
        return url.toString();
    }

    /**
     * The endpoint below this one, with the segments appended to the path in order, e.g.
     * {@code http://edge:5071} with {@code "artifact-cache"} gives {@code http://edge:5071/artifact-cache}. With no
     * segments it is this endpoint's URL again.
     */
    public CacheEndpoint endpoint(String... segments) {
        if (segments.length == 0) {
            return new CacheEndpoint(url);
        }
        // A trailing '/' on the base is dropped first, so "http://edge/" does not give
        // "http://edge//artifact-cache".
        String base = urlString().endsWith("/") ? urlString().substring(0, urlString().length() - 1) : urlString();
        return new CacheEndpoint(URI.create(base + "/" + String.join("/", segments)));
    }
}
