package com.torronix.develocity.artifactcache.restorerecord;

import java.nio.file.Path;

/**
 * Where a build tool's restore record lives below the tool's root: next to the restore metrics, in
 * {@code <root>/.develocity/artifact-cache/restore/restore-record.json}.
 */
public final class RestoreRecordPaths {

    private RestoreRecordPaths() {
    }

    public static RestoreRecordPaths create() {
        return new RestoreRecordPaths();
    }

    /**
     * The record file of the tool whose root (Gradle user home or Maven user home) is {@code toolRoot}. Nothing is
     * created.
     */
    public Path recordFile(Path toolRoot) {
        return toolRoot.resolve(".develocity").resolve("artifact-cache").resolve("restore").resolve("restore-record.json");
    }
}
