package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Creates a filter for the entries of a given archive file.
 */
@FunctionalInterface
public interface FilterFactory {

    /**
     * Accepts all entries (no filtering).
     */
    FilterFactory ACCEPT_ALL = of(e -> true);

    /**
     * Creates the filter for the given archive path.
     */
    Predicate<Path> createFilter(Path archivePath);

    /**
     * Returns a factory that hands out the same filter for every archive.
     */
    static FilterFactory of(Predicate<Path> filter) {
        // The archive path is ignored, so every archive gets the very same predicate instance. Any
        // state inside that predicate is shared across archives.
        return archive -> filter;
    }

}
