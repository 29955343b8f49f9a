package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.util.Locale;

/**
 * Top-level content categories associated with Playwright's browser cache.
 */
public enum PlaywrightContent implements ContentElementType.CacheElement {
    // Paths are relative to the Playwright browsers cache root (`~/.cache/ms-playwright/`).

    /**
     * Everything Playwright stores under the browsers cache directory.
     */
    PLAYWRIGHT_BROWSER("");

    /**
     * Name of the marker file Playwright writes into each installed browser directory
     * to indicate that the installation completed successfully.
     */
    public static final String INSTALLATION_COMPLETE_MARKER = "INSTALLATION_COMPLETE";

    /**
     * Name of the marker file Playwright writes after it has validated
     * the host OS dependencies.
     */
    public static final String DEPENDENCIES_VALIDATED_MARKER = "DEPENDENCIES_VALIDATED";

    private final String slug;
    private final String prefix;

    PlaywrightContent(String prefixMatcher) {
        this.prefix = prefixMatcher;
        // Slug comes from the constant name, so PLAYWRIGHT_BROWSER becomes "playwright-browser".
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
        // Every Playwright element reports true, as Cypress, npm and Sonar elements do. Gradle
        // content decides per constant.
        return true;
    }
}
