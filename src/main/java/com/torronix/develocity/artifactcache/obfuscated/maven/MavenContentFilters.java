package com.torronix.develocity.artifactcache.obfuscated.maven;

import com.torronix.develocity.artifactcache.obfuscated.filter.ContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Content filters for the Maven home and repository.
 */
public final class MavenContentFilters {

    private MavenContentFilters() {
    }

    /**
     * Builds the filter from the file journal in {@code .develocity/maven/artifact-cache/journal-1/} under the Maven
     * home ({@code ~/.m2}). Restoring into the Maven home writes the trigger that switches the journal on.
     *
     * @return the filter, or {@link Optional#empty()} when there is no readable journal
     */
    public static Optional<ContentFilter> forMavenM2(Path mavenM2) {
        Path journalDirectory = mavenM2.resolve(".develocity/maven/artifact-cache/journal-1");
        try {
            // There is no logger here; MavenDiscovery warns when snapshots need the missing filter.
            return FileJournal.read(journalDirectory, "journal-", FileJournal.ReadListener.NONE)
                .map(ContentFilter.class::cast);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
