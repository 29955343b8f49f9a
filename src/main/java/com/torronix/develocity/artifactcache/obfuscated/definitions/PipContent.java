package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.util.Locale;

/**
 * Top-level content categories searched for under pip's cache directory.
 */
public enum PipContent implements ContentElementType.CacheElement {
    // Paths are relative to the pip cache directory (`~/.cache/pip` by default)

    PIP_HTTP_V2("http-v2/"),
    /**
     * The trailing slash keeps "http/" from being a string prefix of "http-v2/".
     */
    PIP_HTTP("http/"),
    PIP_WHEELS("wheels/");

    private final String slug;
    private final String prefix;

    PipContent(String prefixMatcher) {
        this.prefix = prefixMatcher;
        // Slug comes from the constant name, so PIP_HTTP_V2 becomes "pip-http-v2". Locale.ROOT
        // keeps it locale-independent.
        this.slug = name().toLowerCase(Locale.ROOT).replace("_", "-");;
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
