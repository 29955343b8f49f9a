package com.torronix.develocity.artifactcache.obfuscated.maven;

import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Path;

/**
 * The post-restore step for the Maven user home: it switches on the file journal of the Maven builds, which record
 * the repository files they use in {@code .develocity/maven/artifact-cache/journal-1/}. The next store keeps only the
 * files recorded there (see {@code MavenContentFilters}).
 */
public final class CheckInResult {

    private CheckInResult() {
    }

    /**
     * Writes the trigger file {@code .develocity/maven/artifact-cache/.enable-file-journal} below {@code mavenM2}.
     *
     * @param mavenM2 the Maven user home, the {@code .m2} directory
     */
    public static void apply(Path mavenM2, ConsoleLogger log) {
        FileJournal.enable(mavenM2.resolve(".develocity/maven/artifact-cache"), "Maven", log);
    }
}
