package com.torronix.develocity.artifactcache.obfuscated.archive;

import java.nio.file.Path;

/**
 * Path strings that do not depend on the platform's separator: archive entry names, digests and path prefixes all
 * use '/'.
 */
public final class PathNormalizer {

    private PathNormalizer() {
    }

    public static String normalize(Path path) {
        return normalize(path.toString());
    }

    public static String normalize(String path) {
        return path.replace('\\', '/');
    }
}
