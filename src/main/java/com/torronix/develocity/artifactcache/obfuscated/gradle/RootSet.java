package com.torronix.develocity.artifactcache.obfuscated.gradle;

import com.torronix.develocity.artifactcache.cli.util.ElementKeys;

import java.nio.file.Path;
import java.util.Set;

/**
 * The root keys, i.e. Gradle versions, of the Gradle user home content that recent builds used.
 * <p>
 * Version-bound content (wrapper distributions, generated jars, file hashes, ...) is stored only for these versions.
 */
public final class RootSet {

    private final Set<String> rootKeys;

    public RootSet(Set<String> rootKeys) {
        this.rootKeys = Set.copyOf(rootKeys);
    }

    /**
     * A path without a root key belongs to no version, so it is not contained.
     */
    public boolean contains(Path absolutePath) {
        String rootKey = ElementKeys.rootKeyOf(absolutePath);
        return rootKey != null && rootKeys.contains(rootKey);
    }
}
