package com.torronix.develocity.artifactcache.restorerecord;

/**
 * Builds a {@link RestoreRecordEdge} one component at a time. A component that is not set stays null.
 */
public final class RestoreRecordEdgeBuilder {

    private String uri;
    private String name;

    private RestoreRecordEdgeBuilder() {
    }

    public static RestoreRecordEdgeBuilder builder() {
        return new RestoreRecordEdgeBuilder();
    }

    public RestoreRecordEdgeBuilder uri(String uri) {
        this.uri = uri;
        return this;
    }

    public RestoreRecordEdgeBuilder name(String name) {
        this.name = name;
        return this;
    }

    public RestoreRecordEdge build() {
        return new RestoreRecordEdge(uri, name);
    }
}
