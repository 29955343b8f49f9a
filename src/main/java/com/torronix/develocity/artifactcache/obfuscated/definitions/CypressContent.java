package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.util.Locale;

/**
 * Cypress cache content. The single constant is the element type CypressContentScanner uses for
 * each accepted version directory. The path constants below are resolved against a version
 * directory.
 */
public enum CypressContent implements ContentElementType.CacheElement {
    // Paths are relative to the Cypress cache folder
    CYPRESS_BINARY("");

    /**
     * Directory name used on macOS platforms for the Cypress app bundle.
     */
    public static final String MACOS_BUNDLE_DIRECTORY = "Cypress.app";

    /**
     * Directory name used on other platforms for the unpacked Cypress
     * application bundle.
     */
    public static final String BUNDLE_DIRECTORY = "Cypress";

    /**
     * Relative path from the version directory to the Cypress binary manifest on macOS.
     */
    public static final String MACOS_BINARY_MANIFEST = MACOS_BUNDLE_DIRECTORY + "/Contents/Resources/app/package.json";

    /**
     * Relative path from the version directory to the Cypress binary manifest on other platforms.
     */
    public static final String BINARY_MANIFEST = BUNDLE_DIRECTORY + "/resources/app/package.json";

    /**
     * Name of a JSON state file inside a version directory. It is excluded from the
     * captured binary entry.
     */
    public static final String STATE_FILE = "binary_state.json";

    private final String slug;
    private final String prefix;

    CypressContent(String prefixMatcher) {
        this.prefix = prefixMatcher;
        // Slug comes from the constant name, so CYPRESS_BINARY becomes "cypress-binary".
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
        // Every Cypress element reports true.
        return true;
    }

}
