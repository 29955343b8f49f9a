package com.torronix.develocity.artifactcache.obfuscated.pip;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.filter.ContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.digest.PathFingerprint;
import com.torronix.develocity.artifactcache.obfuscated.events.JournalReadRecord;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A {@link ContentFilter} that accepts paths recorded in pip's file journal.
 * <p>
 * The journal files in {@code .develocity/pip/artifact-cache/journal-1/} hold 64-bit path hashes.
 * This class loads all of them and accepts paths whose hash matches an entry.
 *
 * <p>{@link #create} returns {@link Optional#empty()} when the filter is disabled, the journal-1
 * directory does not exist or cannot be listed, or it contains no readable entries.
 * If a single journal file cannot be loaded, a warning is logged and only that file is skipped;
 * all other journal files are still processed.
 */
public class PipContentFilter implements ContentFilter {

    /**
     * System property key that disables this filter.
     * If set to {@code true}, no journal loading or filtering will occur.
     */
    static final String DISABLED_PROPERTY = "develocity.artifactCache.pip.contentFilter.disabled";

    // Upper bound on the size of a single journal file.
    private static final long MAX_FILE_SIZE = 256L * 1024 * 1024; // 256 MB

    private final Set<Long> hashes;

    private PipContentFilter(Set<Long> filePathHashes) {
        // Immutable copy; later changes to the loading set do not reach the filter, and concurrent
        // reads of it need no locking.
        this.hashes = Set.copyOf(filePathHashes);
    }

    /**
     * Only the value "true" (any case) disables the filter; an unset property or any other value
     * leaves it enabled.
     */
    public static boolean isDisabled() {
        return Boolean.getBoolean(DISABLED_PROPERTY);
    }

    /**
     * Creates a filter from the {@code .develocity/pip/artifact-cache/journal-1/} directory under
     * {@code pipCacheDir}. Returns {@link Optional#empty()} if the filter is disabled, the
     * directory does not exist, is not a directory, cannot be listed, or contains no readable entries.
     *
     * <p>If an individual journal file cannot be loaded (e.g. an {@link java.io.IOException}
     * occurs while reading it), the failure is recorded and a warning is logged for that file,
     * but processing continues with the remaining journal files.
     */
    public static Optional<PipContentFilter> create(Path pipCacheDir, ConsoleLogger log) {
        if (isDisabled()) {
            return Optional.empty();
        }
        var journalDir = pipCacheDir.resolve(".develocity/pip/artifact-cache/journal-1");
        // A journal-1 that is a symbolic link is treated as absent, so no filter is built.
        if (!Files.isDirectory(journalDir, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        var hashes = new HashSet<Long>();
        // A failure to list the directory disables filtering for this run.
        try (Stream<Path> files = Files.list(journalDir)) {
            // Only files named journal-*.bin are read; other entries in the directory are ignored.
            files.filter(p -> {
                var n = p.getFileName().toString();
                return n.startsWith("journal-") && n.endsWith(".bin");
            }).forEach(p -> {
                // A failed file adds no hashes, and hashes already loaded from other files are
                // kept.
                if (!loadHashes(p, hashes)) {
                    log.warnFormatted("Skipping unreadable pip journal '%s'; entries from sibling journals will still be applied.", p.getFileName());
                }
            });
        } catch (IOException | UncheckedIOException e) {
            // Files.list reads lazily, so listing errors can surface as UncheckedIOException
            // during forEach; hashes already loaded are discarded.
            log.warnFormatted("Failed to list pip journal directory '%s': %s; no eviction will occur this run.", journalDir, describeError(e));
            return Optional.empty();
        }
        // With no hashes there is no filter at all, rather than a filter that accepts nothing.
        if (hashes.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new PipContentFilter(hashes));
    }

    /** Loads all hashes from {@code journalFile} into the supplied {@code target} collection.
     *
     * @return {@code true} if the journal file was successfully read.
     */
    private static boolean loadHashes(Path journalFile, Set<Long> target) {
        var journalReadRecord = new JournalReadRecord();
        journalReadRecord.fileName = journalFile.getFileName().toString();
        // begin() is paired with commit() in the finally block, so every outcome is recorded,
        // early returns and failures included.
        journalReadRecord.begin();
        try {
            if (!Files.isRegularFile(journalFile, LinkOption.NOFOLLOW_LINKS)) {
                journalReadRecord.error = "Not a regular file";
                return false;
            }
            // The size is checked before reading; 256 MB allows at most 33,554,432 entries of 8
            // bytes each.
            long fileSize = Files.size(journalFile);
            if (fileSize > MAX_FILE_SIZE) {
                journalReadRecord.error = "File size " + fileSize + " exceeds limit of " + MAX_FILE_SIZE + " bytes";
                return false;
            }
            // A journal file is a sequence of 64-bit longs, so its size must be a multiple of 8.
            if (fileSize % 8 != 0) {
                journalReadRecord.error = "File size " + fileSize + " is not a multiple of 8 bytes";
                return false;
            }
            try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(journalFile)))) {
                // Entries go into a per-file set first, so a read that fails partway adds nothing
                // from this file to target.
                var fileHashes = new HashSet<Long>();
                // Counts every entry read, duplicates included, so entryCount can exceed the
                // number of distinct hashes.
                int count = 0;
                long value;
                while (true) {
                    try {
                        // End of file ends the loop; fewer than 8 trailing bytes, if the file grew
                        // after the size check, also end it and are ignored.
                        value = in.readLong();
                    } catch (EOFException e) {
                        break;
                    }
                    fileHashes.add(value);
                    count++;
                }
                target.addAll(fileHashes);
                journalReadRecord.entryCount = count;
                return true;
            }
        } catch (IOException | UncheckedIOException e) {
            journalReadRecord.error = describeError(e);
            return false;
        } finally {
            journalReadRecord.commit();
        }
    }

    /**
     * Short description for a captured throwable.
     * Returns the message if non-null, otherwise the simple class name.
     */
    static String describeError(Throwable throwable) {
        var message = throwable.getMessage();
        return (message == null) ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * Returns the 64-bit hash form of a path as stored in the journal files.
     */
    static long hashPath(String normalizedPath) {
        return PathFingerprint.fingerprint(normalizedPath);
    }

    @Override
    public boolean accepts(Path path) {
        // Only lexical normalization is applied; a relative path and its absolute form give
        // different strings and so different hashes.
        return hashes.contains(hashPath(path.normalize().toString()));
    }
}
