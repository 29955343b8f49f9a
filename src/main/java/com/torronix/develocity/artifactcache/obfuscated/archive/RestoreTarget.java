package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * A content root that restored entries are extracted into.
 */
public record RestoreTarget(ContentRoot contentRoot) {

    /**
     * A workspace is restored where its project was stored, so the image names its target.
     *
     * @param workspaceRoot the workspace root as the image keeps it
     */
    public static RestoreTarget forWorkspace(String workspaceRoot) {
        return new RestoreTarget(ContentRoot.forGradleWorkspace(Path.of(workspaceRoot)));
    }

    /**
     * Whether an entry already exists below the root, so that restoring it again can be skipped.
     *
     * @param entryPath the entry's path relative to the root, as the image records it
     */
    public boolean contains(String entryPath) {
        return Files.exists(contentRoot.path().resolve(entryPath), LinkOption.NOFOLLOW_LINKS);
    }
}
