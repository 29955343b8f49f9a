package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.util.Comparator;
import java.util.Set;

/**
 * Represents a part of a content root that has a specific role.
 * <p>
 * The implementations are organized into two families:
 * <ul>
 *   <li>{@link CacheElement}: part of a content root that can be archived for the Artifact Cache</li>
 *   <li>{@link ImageElement}: part of a content root that is only stored in this content root's image</li>
 * </ul>
 */
public sealed interface ContentElementType
        permits ContentElementType.CacheElement, ContentElementType.ImageElement, ContentElementType.ManifestImageElement {

    String getName();

    String getPathPrefix();

    /**
     * Defaults to an artifact cache entry. Among the types shown, only ManifestImageElement
     * overrides this, returning IMAGE_ENTRY.
     */
    default ContentEntryKind getStorageKind() {
        return ContentEntryKind.ARTIFACT_CACHE_ENTRY;
    }

    default boolean isManifest() {
        return false;
    }

    static Comparator<ContentElementType> byName() {
        return BY_NAME;
    }

    /**
     * Orders by getName(). A null name throws NullPointerException during comparison.
     */
    Comparator<ContentElementType> BY_NAME = Comparator.comparing(ContentElementType::getName);

    /**
     * No nested types unless an implementation overrides this.
     */
    default Set<ContentElementType> getNestedTypes() {
        return Set.of();
    }

    /**
     * A part of a content root that can be archived for the Artifact Cache.
     */
    sealed interface CacheElement extends ContentElementType
            permits
            UnknownElement,
            // Gradle
            GradleContent,
            // Maven
            MavenContent,
            // Node.js / npm
            NpmContent,
            // Python / pip
            PipContent,
            // Playwright
            PlaywrightContent,
            // SonarQube
            SonarContent,
            // Cypress
            CypressContent
    {}

    /**
     * A part of a content root that will only be visible in an image.
     */
    sealed interface ImageElement extends ContentElementType
            permits UnknownElement, LocalProjectContent {}

    /**
     * Placeholder element type that belongs to both families, with the name {@code UNKNOWN} and an empty path prefix.
     */
    final class UnknownElement implements ImageElement, CacheElement {

        /**
         * The private constructor keeps INSTANCE the only instance, so identity comparison is
         * reliable.
         */
        private static final UnknownElement INSTANCE = new UnknownElement();

        private UnknownElement() {}

        public static ContentElementType instance() {
            return INSTANCE;
        }

        @Override
        public String getName() {
            return "UNKNOWN";
        }

        @Override
        public String getPathPrefix() {
            // An empty prefix makes a startsWith check succeed for every path.
            return "";
        }

    }

    /**
     * A special use case of ContentElementType for the root of a manifest-backed image.
     */
    record ManifestImageElement() implements ContentElementType {

        /**
         * A record without components compares equal to any other instance. The shared INSTANCE
         * only avoids allocation.
         */
        private static final ManifestImageElement INSTANCE = new ManifestImageElement();

        public static ManifestImageElement instance() {
            return INSTANCE;
        }

        @Override
        public String getName() {
            return "manifest-image";
        }

        @Override
        public String getPathPrefix() {
            // Also an empty prefix, so a prefix check matches every path.
            return "";
        }

        @Override
        public ContentEntryKind getStorageKind() {
            return ContentEntryKind.IMAGE_ENTRY;
        }
    }
}
