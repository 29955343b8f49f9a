package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.nio.file.Path;

/**
 * Root keys of Gradle user home content: the Gradle version a content element belongs to.
 * <p>
 * The version is read from the layout Gradle uses under its user home:
 * <pre>
 * {@code
 * caches/<version>/...                   (e.g. caches/8.5/groovy-dsl/<hash>)
 * wrapper/dists/gradle-<version>-<type>/  (e.g. wrapper/dists/gradle-8.5-bin)
 * notifications/<version>/...
 * }
 * </pre>
 */
public final class ElementKeys {

    private ElementKeys() {
    }

    /**
     * Returns the Gradle version of the given path, relative to the Gradle user home or absolute.
     * <p>
     * The names are searched from the end, so the location of the Gradle user home itself is never taken for its
     * layout.
     *
     * @return the version, or {@code null} when the path belongs to no version, e.g. {@code caches/modules-2/...}
     */
    public static @Nullable String rootKeyOf(Path path) {
        for (int i = path.getNameCount() - 1; i >= 0; i--) {
            String name = path.getName(i).toString();
            String next = i + 1 < path.getNameCount() ? path.getName(i + 1).toString() : "";
            switch (name) {
                case "caches", "notifications" -> {
                    return isVersion(next) ? next : null;
                }
                case "dists" -> {
                    // gradle-8.5-bin or gradle-8.5-rc-1-all: the version is between the first and
                    // the last '-'.
                    int typeStart = next.lastIndexOf('-');
                    return next.startsWith("gradle-") && typeStart > "gradle-".length() && isVersion(next.substring("gradle-".length(), typeStart))
                        ? next.substring("gradle-".length(), typeStart)
                        : null;
                }
                default -> {
                }
            }
        }
        return null;
    }

    /**
     * Versions start with a digit from 1 to 9, like the {@code [1-9]*} segment of the Gradle content patterns.
     */
    private static boolean isVersion(String name) {
        return !name.isEmpty() && name.charAt(0) >= '1' && name.charAt(0) <= '9';
    }
}
