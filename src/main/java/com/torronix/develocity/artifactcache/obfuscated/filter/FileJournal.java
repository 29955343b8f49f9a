package com.torronix.develocity.artifactcache.obfuscated.filter;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.digest.PathFingerprint;
import com.torronix.develocity.artifactcache.obfuscated.files.DirectoryDeleter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A {@link ContentFilter} that accepts the paths recorded in a tool's file journal.
 * <p>
 * The build side of a tool writes the journal into a {@code journal-1/} directory under its cache directory, once
 * the trigger file next to that directory exists. Each journal file ({@code <prefix>*.bin}) is a sequence of 64-bit
 * {@link PathFingerprint}s of the normalized absolute paths the builds used.
 * <p>
 * The Gradle, Maven and npm filters read their journals here. A journal file that cannot be read is skipped and
 * reported to the {@link ReadListener}; the other files are still applied.
 */
public final class FileJournal implements ContentFilter {

    // Upper bound on the size of a single journal file.
    private static final long MAX_FILE_SIZE = 256L * 1024 * 1024; // 256 MB

    private final Set<Long> fingerprints;

    private FileJournal(Set<Long> fingerprints) {
        this.fingerprints = Set.copyOf(fingerprints);
    }

    /**
     * Switches a tool's file journal on after a restore: clears {@code journal-1/} below {@code journalRoot}, so that
     * the journal restarts with the builds after the restore and files used only before it lose their place in the
     * cache, then writes the trigger file {@code .enable-file-journal} next to it. A failure is logged as a warning, as
     * the restore itself has succeeded.
     */
    public static void enable(Path journalRoot, String toolName, ConsoleLogger log) {
        Path triggerFile = journalRoot.resolve(".enable-file-journal");
        try {
            DirectoryDeleter.delete(journalRoot.resolve("journal-1"));
            Files.createDirectories(journalRoot);
            Files.writeString(triggerFile, "");
            log.debugFormatted("Created file journal trigger for %s: %s", toolName, triggerFile);
        } catch (IOException e) {
            log.warnFormatted("Failed to create file journal trigger for %s '%s': %s", toolName, triggerFile, e.getMessage());
        }
    }

    /**
     * Reads the journal files in {@code journalDirectory} whose names start with {@code fileNamePrefix} and end with
     * {@code .bin}.
     *
     * @return the journal, or {@link Optional#empty()} when the directory does not exist, is a symbolic link, or holds
     * no readable entries; with no journal there is nothing to filter by
     * @throws IOException if the directory cannot be listed
     */
    public static Optional<FileJournal> read(Path journalDirectory, String fileNamePrefix, ReadListener listener) throws IOException {
        if (!Files.isDirectory(journalDirectory, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        List<Path> journalFiles;
        try (Stream<Path> files = Files.list(journalDirectory)) {
            journalFiles = files.filter(p -> {
                var n = p.getFileName().toString();
                return n.startsWith(fileNamePrefix) && n.endsWith(".bin");
            }).sorted().toList();
        } catch (UncheckedIOException e) {
            // Files.list reads lazily, so listing errors surface while the stream is consumed.
            throw e.getCause();
        }
        var fingerprints = new HashSet<Long>();
        for (Path journalFile : journalFiles) {
            try {
                int entryCount = readFile(journalFile, fingerprints);
                listener.journalFileRead(journalFile, entryCount, null);
            } catch (IOException e) {
                listener.journalFileRead(journalFile, -1, describeError(e));
            }
        }
        if (fingerprints.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new FileJournal(fingerprints));
    }

    /**
     * Adds the fingerprints of one journal file to {@code target}, all or none.
     *
     * @return the number of entries read, duplicates included
     */
    private static int readFile(Path journalFile, Set<Long> target) throws IOException {
        if (!Files.isRegularFile(journalFile, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Not a regular file");
        }
        long fileSize = Files.size(journalFile);
        if (fileSize > MAX_FILE_SIZE) {
            throw new IOException("File size " + fileSize + " exceeds limit of " + MAX_FILE_SIZE + " bytes");
        }
        if (fileSize % 8 != 0) {
            throw new IOException("File size " + fileSize + " is not a multiple of 8 bytes");
        }
        // At most 33,554,432 entries, so the count fits an int.
        int entryCount = (int) (fileSize / 8);
        var fileFingerprints = new HashSet<Long>();
        try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(journalFile)))) {
            for (int i = 0; i < entryCount; i++) {
                fileFingerprints.add(in.readLong());
            }
        }
        target.addAll(fileFingerprints);
        return entryCount;
    }

    private static String describeError(Throwable throwable) {
        var message = throwable.getMessage();
        return (message == null) ? throwable.getClass().getSimpleName() : message;
    }

    @Override
    public boolean accepts(Path absolutePath) {
        return fingerprints.contains(PathFingerprint.fingerprint(absolutePath));
    }

    /**
     * Receives the outcome of every journal file read, for the caller's log and events.
     */
    @FunctionalInterface
    public interface ReadListener {

        /**
         * For callers that have nowhere to report to.
         */
        ReadListener NONE = (journalFile, entryCount, error) -> {};

        /**
         * @param journalFile the journal file
         * @param entryCount the number of entries read, or -1 when the file was skipped
         * @param error why the file was skipped, or {@code null} when it was read
         */
        void journalFileRead(Path journalFile, int entryCount, @Nullable String error);
    }
}
