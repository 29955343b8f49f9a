package com.torronix.develocity.artifactcache.obfuscated.gradle;

import com.torronix.develocity.artifactcache.obfuscated.filter.ContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Content filters for the Gradle user home.
 */
public final class GradleCacheFilters {

    private GradleCacheFilters() {
    }

    /**
     * Builds the filter from the file journal in {@code .develocity/gradle/artifact-cache/journal-1/} under the Gradle
     * user home.
     *
     * @return the filter, or {@link Optional#empty()} when there is no readable journal
     */
    public static Optional<ContentFilter> forGradleUserHome(Path gradleUserHome) {
        Path journalDirectory = gradleUserHome.resolve(".develocity/gradle/artifact-cache/journal-1");
        try {
            // There is no logger here; a journal that cannot be read just leaves the content
            // unfiltered.
            return FileJournal.read(journalDirectory, "journal-", FileJournal.ReadListener.NONE)
                .map(GradleJournalFilter::new);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * The journal records the files a build read. A module directory holds no file of its own but the artifacts below
     * it, so it counts as used when one of them was.
     */
    private record GradleJournalFilter(FileJournal journal) implements ContentFilter {

        @Override
        public boolean accepts(Path absolutePath) {
            return journal.accepts(absolutePath);
        }

        @Override
        public boolean acceptsModuleDirectory(Path absolutePath) {
            // A module directory is <version>/<sha1>/<file>, so the walk is small.
            try (Stream<Path> paths = Files.walk(absolutePath)) {
                return paths.anyMatch(journal::accepts);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
