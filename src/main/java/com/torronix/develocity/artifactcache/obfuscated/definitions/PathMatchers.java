package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

/**
 * Utility factory for {@link PathMatcher} helper implementations for content discovery.
 */
public class PathMatchers {

    private PathMatchers() {
    }

    /**
     * A {@link PathMatcher} that never matches.
     */
    public static PathMatcher matchNone() {
        return path -> false;
    }

    /**
     * Factory for globs, trailing '/' is ignored in {@code globPattern}
     *
     * @param globPattern glob to create, trailing slash ignored
     * @return glob matcher
     */
    public static PathMatcher glob(String globPattern) {
        // Only one trailing slash is removed: "build/" becomes "build", and "build//" becomes
        // "build/". The glob syntax is that of the default file system.
        String normalizedPattern = globPattern.endsWith("/")
                ? globPattern.substring(0, globPattern.length() - 1)
                : globPattern;
        return FileSystems.getDefault()
                .getPathMatcher("glob:" + normalizedPattern);
    }

    public static PathMatcher either(PathMatcher pm1, PathMatcher pm2) {
        // Short-circuits: pm2 is not consulted once pm1 matches.
        return path -> pm1.matches(path) || pm2.matches(path);
    }
}
