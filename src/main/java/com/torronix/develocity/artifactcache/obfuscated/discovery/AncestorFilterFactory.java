/*
 * Builds path predicates that accept a path when the wrapped content filter accepts that path or
 * any ancestor still inside the element directory; createFilter fixes the absolute root once and
 * each test walks upward from the tested path.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.nio.file.Path;
import java.util.function.Predicate;

import com.torronix.develocity.artifactcache.obfuscated.definitions.FilterFactory;
import com.torronix.develocity.artifactcache.obfuscated.filter.ContentFilter;

/**
 * Creates filters that accept a path if the content filter accepts it or one of its ancestors inside the element
 * directory.
 */
final class AncestorFilterFactory implements FilterFactory {

    private final ContentFilter contentFilter;

    AncestorFilterFactory(ContentFilter contentFilter) {
        this.contentFilter = contentFilter;
    }

    @Override
    public Predicate<Path> createFilter(Path elementDirectory) {
        // The root and each tested path are both made absolute so startsWith compares them in the
        // same form.
        Path elementRoot = elementDirectory.toAbsolutePath();
        return path -> matchesAncestor(elementRoot, path.toAbsolutePath());
    }

    private boolean matchesAncestor(Path elementRoot, Path path) {
        Path current = path;
        // The walk ends at the first ancestor outside the root or when getParent returns null;
        // e.g. root /c/e and path /c/e/a tests /c/e/a, then /c/e, then stops at /c.
        while (current != null && current.startsWith(elementRoot)) {
            if (contentFilter.accepts(current)) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }
}
