package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentEntryKind;

/**
 * The cache features a command requests at check-in, or the ones the Edge granted.
 *
 * @param artifactCache whether artifact cache entries are stored and restored
 * @param setupCache whether setup cache entries are stored and restored
 * @param contentFilter whether a store keeps only the content that the file journals of the tools report as used
 * @param buildLogicRegistry whether a restore enables the Gradle build logic registry
 */
public record CacheFeatures(boolean artifactCache, boolean setupCache, boolean contentFilter, boolean buildLogicRegistry) {

    /**
     * Every feature, as requested by a command that has no option to narrow them.
     */
    public static CacheFeatures all() {
        return new CacheFeatures(true, true, true, true);
    }

    /**
     * Narrows the requested features to the caches the check-in token grants. The other features stay as requested.
     */
    public CacheFeatures grantedBy(boolean artifactCacheGranted, boolean setupCacheGranted) {
        return new CacheFeatures(artifactCache && artifactCacheGranted, setupCache && setupCacheGranted, contentFilter, buildLogicRegistry);
    }

    public boolean includesArtifactCache() {
        return artifactCache;
    }

    public boolean includesSetupCache() {
        return setupCache;
    }

    /**
     * Both caches, so scanners include the artifact and the setup content types.
     */
    public boolean includesArtifacts() {
        return artifactCache && setupCache;
    }

    /**
     * The artifact cache content types alone.
     */
    public boolean includesStandardContent() {
        return artifactCache;
    }

    public boolean isContentFilterEnabled() {
        return contentFilter;
    }

    public boolean buildLogicRegistryEnabled() {
        return buildLogicRegistry;
    }

    /**
     * Image entries are always included; content entries only when their cache is.
     */
    public boolean includes(ContentEntryKind kind) {
        return switch (kind) {
            case IMAGE_ENTRY -> true;
            case ARTIFACT_CACHE_ENTRY -> artifactCache;
            case SETUP_CACHE_ENTRY -> setupCache;
        };
    }
}
