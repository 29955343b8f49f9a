package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Path;

/**
 * The post-restore step for the npm cache: it switches on the file journal of npm, which records the tarballs and
 * index entries it uses in {@code .develocity/npm/artifact-cache/journal-1/}. The next store keeps only the content
 * recorded there (see {@code NpmContentFilter}).
 */
public final class NpmCacheFixer {

    private NpmCacheFixer() {
    }

    /**
     * Writes the trigger file {@code .develocity/npm/artifact-cache/.enable-file-journal} below {@code npmCache}.
     *
     * @param npmCache the npm cache directory
     */
    public static void apply(Path npmCache, ConsoleLogger log) {
        FileJournal.enable(npmCache.resolve(".develocity/npm/artifact-cache"), "npm", log);
    }
}
