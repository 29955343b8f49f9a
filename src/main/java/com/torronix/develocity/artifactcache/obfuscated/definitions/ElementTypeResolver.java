/*
 * Maps a built-in root type and an entry path to the cache element that path belongs to.
 * forRootTypes builds one matcher per root type ahead of time. A type with exactly one element
 * type gets a single prefix check. Otherwise it gets an ElementMatcherMap lookup keyed by each
 * element type's path prefix. findElementType normalizes the path before matching and returns
 * empty for root types that were never registered.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.cli.util.ElementMatcherMap;
import com.torronix.develocity.artifactcache.obfuscated.archive.PathNormalizer;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType.CacheElement;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Used to find the content element types based on the path of an entry.
 */
public class ElementTypeResolver {

    /**
     * Holds only the root types passed to forRootTypes. Missing keys make get return null, which
     * findElementType turns into an empty result.
     */
    private final Map<BuiltInRootType, ElementTypeMatcher> matchers;

    private ElementTypeResolver(Map<BuiltInRootType, ElementTypeMatcher> contentElementTypeMatchers) {
        matchers = contentElementTypeMatchers;
    }

    public static ElementTypeResolver defaults() {
        return forRootTypes(List.of(BuiltInRootType.values()));
    }

    public static ElementTypeResolver forRootTypes(List<BuiltInRootType> rootTypes) {
        EnumMap<BuiltInRootType, ElementTypeMatcher> matchers = new EnumMap<>(BuiltInRootType.class);
        for (BuiltInRootType rootType : rootTypes) {
            Set<? extends ContentElementType> elementTypes = rootType.getContentElementTypes();
            if (elementTypes.size() == 1) {
                // The cast assumes the lone element type is a CacheElement. Any other kind would
                // throw a ClassCastException while the resolver is being built.
                matchers.put(rootType, new PrefixElementMatcher((CacheElement) elementTypes.iterator().next()));
            } else {
                // Collectors.toMap throws IllegalStateException on a duplicate key, so element
                // types under one root type must have distinct path prefixes.
                Map<String, CacheElement> elementPrefixes = elementTypes.stream()
                        // cast only to help the map inference
                        .map(CacheElement.class::cast)
                        .collect(Collectors.toMap(ContentElementType::getPathPrefix, element -> element));
                ElementMatcherMap<CacheElement> matcherMap = new ElementMatcherMap<CacheElement>(elementPrefixes);
                // The method reference to lookup is itself the ElementTypeMatcher, so a
                // multi-element root type keeps no separate matcher object.
                matchers.put(rootType, matcherMap::lookup);
            }
        }
        return new ElementTypeResolver(matchers);
    }

    public Optional<CacheElement> findElementType(BuiltInRootType contentRootType, String path) {
        ElementTypeMatcher matcher = matchers.get(contentRootType);
        if (matcher != null) {
            // Only the path is normalized here. Prefixes are compared exactly as getPathPrefix
            // returns them.
            return matcher.findContentElementType(PathNormalizer.normalize(path));
        } else {
            return Optional.empty();
        }
    }

    @FunctionalInterface
    private interface ElementTypeMatcher {

        Optional<CacheElement> findContentElementType(String normalizedPath);

    }

    private record PrefixElementMatcher(CacheElement elementType) implements ElementTypeMatcher {

        @Override
        public Optional<CacheElement> findContentElementType(String normalizedPath) {
            // This is a plain string prefix test. For example, a prefix "a/b" matches "a/b/c" and
            // also "a/bc", but not "x/a/b".
            return normalizedPath.startsWith(elementType.getPathPrefix())
                    ? Optional.of(elementType)
                    : Optional.empty();
        }

    }

}
