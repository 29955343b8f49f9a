package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.util.Locale;

/**
 * Local project content categories searched for inside project directories.
 */
public enum LocalProjectContent implements ContentElementType.ImageElement {
    // Paths are relative to the project root

    GRADLE_BUILD_ARTIFACTS("build/"),
    GRADLE_PROJECT_CACHE(".gradle/");


    private final String slug;
    private final String prefix;

    LocalProjectContent(String prefixMatcher) {
        this.prefix = prefixMatcher;
        // Slug comes from the constant name, so GRADLE_PROJECT_CACHE becomes
        // "gradle-project-cache". Locale.ROOT keeps it independent of the default locale.
        this.slug = name().toLowerCase(Locale.ROOT).replace("_", "-");
    }

    @Override
    public String getName() {
        return slug;
    }

    @Override
    public String getPathPrefix() {
        return prefix;
    }

    /**
     * These are image-specific entries which are part of the setup cache.
     */
    @Override
    public ContentEntryKind getStorageKind() {
        return ContentEntryKind.SETUP_CACHE_ENTRY;
    }

    @Override
    public boolean isManifest() {
        // Project content never reports as a manifest, unlike the cache content types that return
        // true.
        return false;
    }

}
