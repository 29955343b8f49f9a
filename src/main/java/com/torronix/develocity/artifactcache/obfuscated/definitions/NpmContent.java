package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.util.Locale;
import java.util.Set;

/**
 * Content categories associated with the npm content-addressable cache (cacache).
 */
public enum NpmContent implements ContentElementType.CacheElement {
    // Paths are relative to the cache root (`~/.npm` by default)
    NPM_CONTENT_V2("_cacache/content-v2/") {
        // The constant-specific body makes NPM_CONTENT_V2 an anonymous subclass. Its getClass() is
        // therefore not NpmContent.class, and getDeclaringClass() is needed for that.
        @Override
        public Set<ContentElementType> getNestedTypes() {
            // Referring to NPM_INDEX_V5 is fine here because the method body runs only after all
            // constants are initialised.
            return Set.of(NPM_INDEX_V5);
        }
    },

    /**
     * Everything npm stores in the `_cacache/index-v5` directory.
     */
    NPM_INDEX_V5("_cacache/index-v5");

    private final String slug;
    private final String prefix;

    NpmContent(String prefixMatcher) {
        this.prefix = prefixMatcher;
        // Slug comes from the constant name, so NPM_CONTENT_V2 becomes "npm-content-v2".
        // Locale.ROOT keeps it locale-independent.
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
        return true;
    }
}
