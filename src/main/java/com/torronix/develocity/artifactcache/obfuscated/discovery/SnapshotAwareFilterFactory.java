/*
 * Chooses a filter per element directory: a directory whose name ends in -SNAPSHOT gets a snapshot
 * metadata filter built from its contents, and any other directory gets the wrapped factory's
 * filter.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.nio.file.Path;
import java.util.function.Predicate;

import com.torronix.develocity.artifactcache.obfuscated.definitions.FilterFactory;

/**
 * Provides {@link SnapshotMetadataFilter} for SNAPSHOT directories and the delegate's filter for others.
 */
final class SnapshotAwareFilterFactory implements FilterFactory {

    private final FilterFactory delegate;

    SnapshotAwareFilterFactory(FilterFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Predicate<Path> createFilter(Path elementDirectory) {
        if (isSnapshotDir(elementDirectory)) {
            return new SnapshotMetadataFilter(elementDirectory);
        }
        return delegate.createFilter(elementDirectory);
    }

    private static boolean isSnapshotDir(Path dir) {
        // getFileName is null for a filesystem root, so the element directory must have a name.
        return dir.getFileName().toString().endsWith("-SNAPSHOT");
    }
}
