/*
 * Gathers an Edge's id, name and URL through chained setters that each return the same builder;
 * build passes them to the record unchecked, so any part never set is null.
 */
package com.torronix.develocity.artifactcache.obfuscated.edge;

import java.net.URI;

/**
 * Builds an {@link Edge}; a part that is not set stays null.
 */
public final class EdgeBuilder {

    private String id;
    private String name;
    private URI url;

    /**
     * Instances come only through builder().
     */
    private EdgeBuilder() {
    }

    public static EdgeBuilder builder() {
        return new EdgeBuilder();
    }

    public EdgeBuilder id(String id) {
        this.id = id;
        return this;
    }

    public EdgeBuilder name(String name) {
        this.name = name;
        return this;
    }

    public EdgeBuilder url(URI url) {
        this.url = url;
        return this;
    }

    /**
     * Each call makes a new Edge from the values set so far.
     */
    public Edge build() {
        return new Edge(id, name, url);
    }
}
