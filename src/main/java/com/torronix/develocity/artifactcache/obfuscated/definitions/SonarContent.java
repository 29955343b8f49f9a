package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.util.Locale;

/**
 * Content categories associated with the Sonar Scanner home directory (`~/.sonar/`).
 */
public enum SonarContent implements ContentElementType.CacheElement {
    // Paths are relative to the Sonar Scanner user home

    /**
     * Everything Sonar Scanner stores under the `cache/` directory.
     */
    SONAR_CACHE_ENTRY("cache/");

    /**
     * File name suffix used by Sonar Scanner to mark that an archive has been extracted.
     */
    public static final String EXTRACTED_MARKER_SUFFIX = "_extracted";

    /**
     * File name suffix used by Sonar Scanner to mark that a file has been unzipped.
     */
    public static final String UNZIP_MARKER_SUFFIX = "_unzip";

    private final String slug;
    private final String prefix;

    SonarContent(String prefixMatcher) {
        this.prefix = prefixMatcher;
        // Slug comes from the constant name, so SONAR_CACHE_ENTRY becomes "sonar-cache-entry".
        // Locale.ROOT keeps the lowercasing independent of the default locale.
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

    @Override
    public boolean isManifest() {
        // Every Sonar element reports true, the same as the other tool caches that return true.
        return true;
    }
}
