package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.torronix.develocity.artifactcache.obfuscated.events.NpmFileJournalRead;
import com.torronix.develocity.artifactcache.obfuscated.filter.ContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * A {@link ContentFilter} for npm's content-addressable cache ({@code _cacache}), read from the file journals in
 * {@code .develocity/npm/artifact-cache/journal-1/} under the npm cache.
 * <p>
 * There are two journals, both of {@code _cacache/content-v2} paths: the tarball journal ({@code tarball-*.bin})
 * holds the package tarballs the builds installed, the index journal ({@code index-*.bin}) the content the builds
 * looked up through {@code _cacache/index-v5}, such as cached registry responses.
 */
public final class NpmContentFilter implements ContentFilter {

    private static final String JOURNAL_DIRECTORY = ".develocity/npm/artifact-cache/journal-1";

    private final FileJournal journal;

    private NpmContentFilter(FileJournal journal) {
        this.journal = journal;
    }

    /**
     * @return the filter of the tarball journal, or {@link Optional#empty()} when there is none
     */
    public static Optional<NpmContentFilter> createTarballFilter(Path npmCache, ConsoleLogger consoleLogger) {
        return create(npmCache, "tarball", consoleLogger);
    }

    /**
     * @return the filter of the index journal, or {@link Optional#empty()} when there is none
     */
    public static Optional<NpmContentFilter> createIndexFilter(Path npmCache, ConsoleLogger consoleLogger) {
        return create(npmCache, "index", consoleLogger);
    }

    /**
     * Every journal file read is recorded as an event. A file that cannot be read is skipped with a warning.
     */
    private static Optional<NpmContentFilter> create(Path npmCache, String journalType, ConsoleLogger consoleLogger) {
        Path journalDirectory = npmCache.resolve(JOURNAL_DIRECTORY);
        try {
            return FileJournal.read(journalDirectory, journalType + "-", (journalFile, entryCount, error) -> {
                NpmFileJournalRead event = new NpmFileJournalRead();
                event.journalType = journalType;
                event.fileName = journalFile.getFileName().toString();
                event.entryCount = entryCount;
                event.errorMessage = error;
                event.commit();
                if (error != null) {
                    consoleLogger.warnFormatted("Skipping unreadable npm %s journal '%s': %s", journalType, journalFile.getFileName(), error);
                }
            }).map(NpmContentFilter::new);
        } catch (IOException e) {
            consoleLogger.warnFormatted("Failed to list npm journal directory '%s': %s; no eviction will occur this run.", journalDirectory, e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public boolean accepts(Path absolutePath) {
        return journal.accepts(absolutePath);
    }
}
