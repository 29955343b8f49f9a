package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;

import java.nio.file.Files;
import java.nio.file.LinkOption;

/**
 * A content root that restored entries are extracted into.
 */
public record RestoreTarget(ContentRoot contentRoot) {

    /**
     * Whether an entry already exists below the root, so that restoring it again can be skipped.
     *
     * @param entryPath the entry's path relative to the root, as the image records it
     */
    public boolean contains(String entryPath) {
        return Files.exists(contentRoot.path().resolve(entryPath), LinkOption.NOFOLLOW_LINKS);
    }
}
