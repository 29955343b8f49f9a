package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.util.Locale;

/**
 * Top-level content categories searched for under the Maven User Home directory (`~/.m2/`).
 */
public enum MavenContent implements ContentElementType.CacheElement {
    // Paths are relative to the Maven User Home

    MAVEN_DEPENDENCY(""),
    MAVEN_WRAPPER_DISTRIBUTION("wrapper/dists/");

    private final String slug;
    private final String prefix;

    MavenContent(String prefixMatcher) {
        this.prefix = prefixMatcher;
        // Slug comes from the constant name, so MAVEN_WRAPPER_DISTRIBUTION becomes
        // "maven-wrapper-distribution". Locale.ROOT keeps it locale-independent.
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

}
