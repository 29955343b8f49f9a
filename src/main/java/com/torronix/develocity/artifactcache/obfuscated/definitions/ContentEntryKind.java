package com.torronix.develocity.artifactcache.obfuscated.definitions;

/**
 * Content entry types associated with the different caches.
 */
public enum ContentEntryKind {

    /**
     * A content entry belonging to the image entries cache part.
     */
    IMAGE_ENTRY,

    /**
     * A content entry belonging to the Artifact cache.
     */
    ARTIFACT_CACHE_ENTRY,

    /**
     * A content entry belonging to the Setup cache.
     */
    SETUP_CACHE_ENTRY

}
