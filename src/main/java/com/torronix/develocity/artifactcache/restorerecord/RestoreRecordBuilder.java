/*
 * Collects the Edge, creation time and artifact list of a RestoreRecord through chained setters
 * that each return this same builder; build() passes whatever the fields then hold to the record
 * constructor, null for anything never set.
 */
package com.torronix.develocity.artifactcache.restorerecord;

import java.util.List;

/**
 * Builds a {@link RestoreRecord} one component at a time. A component that is not set stays null.
 */
public final class RestoreRecordBuilder {

    private RestoreRecordEdge edge;
    private String createdAt;
    private List<Long> artifacts;

    private RestoreRecordBuilder() {
    }

    public static RestoreRecordBuilder builder() {
        return new RestoreRecordBuilder();
    }

    public RestoreRecordBuilder edge(RestoreRecordEdge edge) {
        this.edge = edge;
        return this;
    }

    public RestoreRecordBuilder createdAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public RestoreRecordBuilder artifacts(List<Long> artifacts) {
        this.artifacts = artifacts;
        return this;
    }

    /**
     * Each call makes a new record from the current fields, so later setter calls do not change a
     * record already built.
     */
    public RestoreRecord build() {
        return new RestoreRecord(edge, createdAt, artifacts);
    }
}
