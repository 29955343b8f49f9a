package com.torronix.develocity.artifactcache.obfuscated.archive;

import static com.torronix.develocity.artifactcache.obfuscated.archive.Symlinks.resolveSymlinks;
import static com.torronix.develocity.artifactcache.obfuscated.definitions.GradleContent.GRADLE_WRAPPER;
import static com.torronix.develocity.artifactcache.obfuscated.definitions.MavenContent.MAVEN_WRAPPER_DISTRIBUTION;
import static com.torronix.develocity.artifactcache.obfuscated.io.IoSupport.runUnchecked;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

import lombok.val;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.io.output.ProxyOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.Symlinks.LinkEntry;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector.VisitedPath;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.StoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.zstd.ZstdStreams;

/**
 * Creates and extracts zstd compressed tar archives of content elements.
 * <p>
 * Archive entries get zeroed metadata, so that archiving the same content several times produces identical archives.
 */
class TarArchives {

    private static final Logger LOG = LoggerFactory.getLogger(TarArchives.class);

    /**
     * Passed to ZstdStreams.newCompressor for every archive. The content digest is computed from
     * the files themselves, so changing this value does not change digests.
     */
    private static final int COMPRESSION_LEVEL = 9;

    /**
     * Creates a zstd compressed tar archive including {@code contentElement} files in {@code contentArchive}.
     *
     * @param contentElement content element from which archive is created
     * @param contentArchive outgoing archive file path
     * @throws IOException if {@code contentElement} can't be compressed
     */
    static void createArchive(Path contentRoot,
                              ContentSelector contentElement,
                              Path contentArchive,
                              CancellationSignal cancellationSignal) throws IOException {
        // recording is cleared only after the tar stream finishes without error. A committed event
        // that still has recording set therefore marks a store that threw or was cancelled.
        val event = new StoreEvent();
        event.recording = true;
        event.begin();
        Files.createDirectories(contentArchive.getParent());

        // Counting wrappers are added only when the event will be committed. Resources close in
        // reverse order, so archiveBytes is reported after the compressor has flushed its last
        // frame. The finally block runs after all closes, so both byte counts are set before
        // commit.
        try (
            val cacheArchive = Files.newOutputStream(contentArchive);
            val archiveBytes = event.shouldCommit()
                ? new CountingOutputStream(cacheArchive, b -> event.archiveBytes = b)
                : cacheArchive;
            val tarZstdStream = ZstdStreams.newCompressor(archiveBytes, COMPRESSION_LEVEL);
            val payloadBytes = event.shouldCommit()
                ? new CountingOutputStream(tarZstdStream, b -> event.payloadBytes = b)
                : tarZstdStream;
            val tarOut = new TarArchiveOutputStream(payloadBytes)
        ) {
            // This check runs after newOutputStream has created or truncated contentArchive, so a
            // cancelled store can leave an empty or partial file there.
            cancellationSignal.throwIfCancelled();
            // Without this, entry names longer than the classic tar name field make
            // putArchiveEntry throw. With it, they are written through PAX headers.
            tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            writeEntries(contentRoot, contentElement, tarOut, event, cancellationSignal);
            // Writes the tar end-of-archive records. recording is cleared only once this has
            // succeeded.
            tarOut.finish();
            event.recording = false;
        } finally {
            if (event.shouldCommit()) {
                event.elementName = contentElement.getRelativePath().toString();
                event.commit();
            }
        }
    }

    private static void writeEntries(
        Path contentRoot,
        ContentSelector contentElement,
        TarArchiveOutputStream tarOut,
        StoreEvent event,
        CancellationSignal cancellationSignal
    ) throws IOException {
        // Checked on the file store of contentRoot, which may differ from the one used at
        // extraction.
        boolean supportsPosix = supportsPosixFileView(contentRoot);
        List<VisitedPath> paths = contentElement.files();
        boolean shouldWriteSymlinks = false;
        for (VisitedPath entry : paths) {
            cancellationSignal.throwIfCancelled();
            Path path = entry.path();
            // Names are relative to contentRoot, not to the element, so the element's own relative
            // path is recreated under the output directory.
            String targetName = contentRoot.relativize(path).toString();
            switch (entry.type()) {
                case DIRECTORY:
                    // The trailing slash makes the tar entry a directory entry.
                    tarOut.putArchiveEntry(createTarEntry(path, targetName + "/", contentElement.getElementType(), supportsPosix));
                    tarOut.closeArchiveEntry();
                    break;
                case REGULAR_FILE:
                    tarOut.putArchiveEntry(createTarEntry(path, targetName, contentElement.getElementType(), supportsPosix));
                    Files.copy(path, tarOut);
                    tarOut.closeArchiveEntry();
                    // Only files and symlinks are counted, not directories. This matches the
                    // fileCount returned by extract.
                    event.entryCount++;
                    break;
                case SYMLINK:
                    // Symlinks are written after every file and directory, and resolveSymlinks
                    // receives the complete walked list.
                    shouldWriteSymlinks = true;
                    break;
            }
        }

        if (shouldWriteSymlinks) {
            writeSymlinkEntries(contentRoot, paths, tarOut, event, cancellationSignal);
        }
    }

    private static void writeSymlinkEntries(
        Path contentRoot,
        List<VisitedPath> walkedPaths,
        TarArchiveOutputStream tarOut,
        StoreEvent event,
        CancellationSignal cancellationSignal
    ) throws IOException {
        for (LinkEntry link : resolveSymlinks(walkedPaths)) {
            cancellationSignal.throwIfCancelled();
            // Symlink entries are built without a File, so only the name, type and link name come
            // from the walk. Metadata is zeroed like every other entry.
            TarArchiveEntry entry = new TarArchiveEntry(PathNormalizer.normalize(contentRoot.relativize(link.linkPath())), TarConstants.LF_SYMLINK);
            entry.setLinkName(PathNormalizer.normalize(link.targetPath()));
            normalizeEntryMetadata(entry);
            tarOut.putArchiveEntry(entry);
            tarOut.closeArchiveEntry();
            event.entryCount++;
        }
    }

    private static TarArchiveEntry createTarEntry(Path path, String relativePath, ContentElementType elementType, boolean supportsPosixFileView) {
        // The File constructor reads size and modification time from disk. normalizeEntryMetadata
        // runs after applyMode and overwrites time and ownership, so only mode and size vary with
        // the file.
        TarArchiveEntry entry = new TarArchiveEntry(path.toFile(), relativePath);
        runUnchecked(() -> EntryModes.applyMode(path, relativePath, entry, elementType, supportsPosixFileView));
        normalizeEntryMetadata(entry);
        return entry;
    }

    /**
     * Sets the entry's metadata to zero values to reach determinism: modification time 0, user and group ids 0 and
     * empty user and group names.
     */
    private static void normalizeEntryMetadata(TarArchiveEntry entry) {
        entry.setModTime(0);
        entry.setUserId(0);
        entry.setGroupId(0);
        entry.setUserName("");
        entry.setGroupName("");
    }

    /**
     * Extracts {@code input}'s zstd compressed tar archive into {@code outputDir} path.
     *
     * @param input             cache element archive to extract
     * @param outputDir         path root where extract content
     * @param debugRelativePath name of the element
     * @throws UncheckedIOException if {@code input} can't be read properly
     */
    static void extractArchive(
        InputStream input, Path outputDir, String debugRelativePath, Consumer<String> symlinkFailureReporter
    ) {
        val event = new RestoreEvent();
        event.recording = true;
        event.begin();

        // archiveBytes is either input or a wrapper around it, so the caller's stream is always
        // closed here.
        try (
            val archiveBytes = event.shouldCommit()
                ? new CountingInputStream(input, b -> event.archiveBytes = b)
                : input;
            val tarZstdStream = ZstdStreams.newDecompressor(archiveBytes);
            val payloadBytes = event.shouldCommit()
                ? new CountingInputStream(tarZstdStream, b -> event.payloadBytes = b)
                : tarZstdStream;
            val tarIn = new TarArchiveInputStream(payloadBytes)
        ) {
            // Includes created symlinks. Directories and skipped links are not counted.
            event.entryCount = extract(tarIn, outputDir, symlinkFailureReporter).fileCount();
            event.recording = false;
        } catch (IOException e) {
            // A rejected entry path also surfaces as UncheckedIOException.
            throw new UncheckedIOException(e);
        } finally {
            if (event.shouldCommit()) {
                event.elementName = debugRelativePath;
                event.commit();
            }
        }
    }

    /**
     * totalBytes counts only regular-file content. fileCount counts regular files plus symlinks
     * actually created.
     */
    record ExtractResult(long totalBytes, int fileCount) {}

    enum SymlinkPolicy {
        AS_LINKS,
        /**
         * A link entry goes through the regular-file branch. Its entry carries no data, so an
         * empty file is written at the link path.
         */
        AS_EMPTY_FILES
    }

    /**
     * Extracts a tar archive into an output directory.
     * <p>
     * For symbolic links, an empty file will be extracted at the link path.
     *
     * @param tarIn archive to extract
     * @throws IOException if tar archive can not be extracted
     */
    static ExtractResult extract(TarArchiveInputStream tarIn, Path outputDir) throws IOException {
        // With AS_EMPTY_FILES no symlink is deferred, so this reporter is never called.
        return extract(tarIn, outputDir, LOG::error, SymlinkPolicy.AS_EMPTY_FILES);
    }

    /**
     * Extracts a tar archive into an output directory.
     * <p>
     * For symbolic links, actual symbolic links will be created. If it fails to create the symbolic link, a warning will be reported and the symbolic link will be skipped.
     *
     * @param tarIn archive to extract
     * @param symlinkFailureReporter called with a warning message in case a symbolic link is not restored
     * @throws IOException if tar archive can not be extracted
     */
    static ExtractResult extract(
        TarArchiveInputStream tarIn,
        Path outputDir,
        Consumer<String> symlinkFailureReporter
    ) throws IOException {
        return extract(tarIn, outputDir, symlinkFailureReporter, SymlinkPolicy.AS_LINKS);
    }

    private static ExtractResult extract(
        TarArchiveInputStream tarIn,
        Path outputDir,
        Consumer<String> symlinkFailureReporter,
        SymlinkPolicy symlinkEntries
    ) throws IOException {
        // The directory must exist before getFileStore can be queried.
        Files.createDirectories(outputDir);
        boolean supportsPosix = supportsPosixFileView(outputDir);
        long totalBytes = 0;
        int fileCount = 0;
        List<DeferredSymlink> deferredSymlinks = null;
        // Directory modes are applied only after everything below them is extracted, because a directory made
        // read-only first would make the writes of its children fail.
        SequencedMap<Path, TarArchiveEntry> directoryModes = new LinkedHashMap<>();

        TarArchiveEntry entry;
        while ((entry = tarIn.getNextEntry()) != null) {
            // Prevent Zip Slip path traversal attack
            Path target = outputDir.resolve(entry.getName()).normalize();
            if (!target.startsWith(outputDir)) {
                throw new IOException("Tar entry is outside target dir: " + entry.getName());
            }
            // Links are created only after all regular entries, so later file writes never go
            // through a link, and link targets have a chance to exist first.
            if (entry.isSymbolicLink() && symlinkEntries == SymlinkPolicy.AS_LINKS) {
                if (deferredSymlinks == null) {
                    deferredSymlinks = new ArrayList<>();
                }
                deferredSymlinks.add(new DeferredSymlink(entry.getLinkName(), target));
                continue;
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
                directoryModes.put(target, entry);
                continue;
            } else {
                // The parent is created because a file entry may come before its directory entry,
                // or there may be no directory entry at all.
                Files.createDirectories(target.getParent());
                // An existing file is truncated. A duplicate entry name overwrites the earlier
                // content and is counted twice.
                try (OutputStream fos = Files.newOutputStream(target)) {
                    totalBytes += tarIn.transferTo(fos);
                }
                fileCount++;
            }
            // The mode is applied only after the content is written, because a read-only mode set
            // first would make the write fail.
            EntryModes.applyModeToFile(entry, target, supportsPosix);
        }

        if (deferredSymlinks != null) {
            fileCount += restoreSymlinks(deferredSymlinks, outputDir, symlinkFailureReporter);
        }
        // In reverse archive order, where a directory comes after its children, so that its mode never bars reaching them.
        for (Map.Entry<Path, TarArchiveEntry> directory : directoryModes.reversed().entrySet()) {
            EntryModes.applyModeToFile(directory.getValue(), directory.getKey(), supportsPosix);
        }
        return new ExtractResult(totalBytes, fileCount);
    }

    private record DeferredSymlink(String linkTarget, Path linkPath) {}

    private record ResolvedSymlink(Path linkPath, Path rawTarget, Path resolvedTarget) {}

    /**
     * Creates the archived symbolic links non-atomically: target paths may not yet exist, so link creation is retried as long as targets materialize within each pass.
     */
    private static int restoreSymlinks(
        List<DeferredSymlink> deferredSymlinks,
        Path outputDir,
        Consumer<String> symlinkFailureReporter
    ) {
        List<ResolvedSymlink> pending = new ArrayList<>(deferredSymlinks.size());
        for (DeferredSymlink link : deferredSymlinks) {
            Path rawTarget;
            try {
                // A target that is not a valid path on this platform is dropped silently. It is
                // neither reported nor counted.
                rawTarget = Path.of(link.linkTarget());
            } catch (InvalidPathException e) {
                LOG.debug("Skipping symbolic link entry whose target is not a path on this platform: {}", link.linkTarget());
                continue;
            }
            // A relative target resolves against the link's parent, as the OS does. An absolute
            // target resolves to itself.
            Path resolvedTarget = link.linkPath().getParent().resolve(rawTarget).normalize();
            if (!resolvedTarget.startsWith(outputDir)) {
                LOG.debug("Skipping symbolic link entry targeting outside the output dir: {}", link.linkTarget());
                continue;
            }
            pending.add(new ResolvedSymlink(link.linkPath(), rawTarget, resolvedTarget));
        }

        int created = 0;
        // Resolve the symbolic links iteratively: if not all of them can be created in one go, create those we can and then try again
        while (!pending.isEmpty() && !unsupportedSymlinkWarned.get()) {
            List<ResolvedSymlink> remaining = new ArrayList<>();
            int createdInPass = 0;
            for (ResolvedSymlink link : pending) {
                if (unsupportedSymlinkWarned.get()) {
                    // Symbolic links are not supported; no point in further link creation attempts.
                    break;
                }
                // NOFOLLOW_LINKS makes a link created in an earlier pass count as existing, which
                // lets chains resolve. With a -> b and b -> file, pass 1 creates b and pass 2
                // creates a.
                if (!Files.exists(link.resolvedTarget(), LinkOption.NOFOLLOW_LINKS)) {
                    remaining.add(link);
                    continue;
                }
                try {
                    Files.createDirectories(link.linkPath().getParent());
                    // This clears a file left at the same path, such as one from an earlier entry,
                    // which would otherwise make createSymbolicLink fail. A non-empty directory
                    // there makes deleteIfExists throw, and that failure is reported.
                    Files.deleteIfExists(link.linkPath());
                    // rawTarget is used so relative links stay relative.
                    Files.createSymbolicLink(link.linkPath(), link.rawTarget());
                    createdInPass++;
                } catch (IOException | UnsupportedOperationException e) {
                    // A failed link is not added to remaining, so it is never retried.
                    reportSymlinkFailure(link.linkPath(), e, symlinkFailureReporter);
                }
            }
            created += createdInPass;
            // Each pass creates at least one link or ends the loop, so there are at most as many
            // passes as links. Links whose targets never appear are dropped without a report.
            if (createdInPass == 0) {
                break; // No link was created in this pass; remaining need files that won't be restored.
            }
            pending = remaining;
        }
        return created;
    }

    /**
     * These flags are shared by all extractions in the process. Each kind of failure is reported
     * at most once until resetSymlinkState is called.
     */
    private static final AtomicBoolean unsupportedSymlinkWarned = new AtomicBoolean();
    private static final AtomicBoolean failedSymlinkWarned = new AtomicBoolean();

    private static void reportSymlinkFailure(Path outputPath, Exception cause, Consumer<String> symlinkFailureReporter) {
        if (isSymlinkUnsupported(cause)) {
            if (unsupportedSymlinkWarned.compareAndSet(false, true)) {
                symlinkFailureReporter.accept("Cannot restore symbolic links (failed to create " + outputPath + ": " + cause + "). " +
                    "On Windows, enable Developer Mode to allow symbolic link creation. " +
                    "Symbolic links will be skipped.");
            }
        } else if (failedSymlinkWarned.compareAndSet(false, true)) {
            symlinkFailureReporter.accept("Cannot restore symbolic link " + outputPath + " (" + cause + "). " +
                "It will be skipped.");
        }
    }

    /**
     * Decides whether a failure to create a symbolic link indicates that the platform cannot create symbolic links at all.
     * <p>
     * An {@link UnsupportedOperationException} always does; for other failures, the platform support is probed once and the result is kept.
     */
    private static boolean isSymlinkUnsupported(Exception cause) {
        if (cause instanceof UnsupportedOperationException) {
            return true;
        }
        // For other failures, determine platform support empirically by creating a symbolic link in a temporary directory.
        @Nullable Boolean supported = symlinkSupportCache.get();
        if (supported == null) {
            supported = probeSymlinkSupport();
            // If two threads probe at once, the first stored result wins. The local value is still
            // used for this call.
            symlinkSupportCache.compareAndSet(null, supported);
        }
        return !supported;
    }

    private static final AtomicReference<@Nullable Boolean> symlinkSupportCache = new AtomicReference<>();

    private static boolean probeSymlinkSupport() {
        Path dir = null;
        try {
            dir = Files.createTempDirectory("dv-symlink-probe");
            Path file = Files.createFile(dir.resolve("target"));
            try {
                // A relative target is used, matching how restored links keep their relative form.
                Files.createSymbolicLink(dir.resolve("link"), file.getFileName());
                return true;
            } catch (IOException | UnsupportedOperationException e) {
                // The temp directory and target file were created, so only link creation failed.
                // This means the platform is treated as unsupported.
                return false;
            }
        } catch (IOException | RuntimeException e) {
            LOG.debug("Could not probe whether this platform creates symbolic links", e);
            return true; // Let's not disable symlink restoration due to a probe failure.
        } finally {
            if (dir != null) {
                // Removes the link, the target file and the directory.
                FileUtils.deleteQuietly(dir.toFile());
            }
        }
    }

    /**
     * Clears both warning flags and the cached probe result. Without this, an unsupported verdict
     * stays in force for the rest of the process.
     */
    static void resetSymlinkState() {
        unsupportedSymlinkWarned.set(false);
        failedSymlinkWarned.set(false);
        symlinkSupportCache.set(null);
    }

    private static boolean supportsPosixFileView(Path path) throws IOException {
        return Files.getFileStore(path).supportsFileAttributeView(PosixFileAttributeView.class);
    }

    static class CountingOutputStream extends ProxyOutputStream {

        private final LongConsumer countConsumer;
        private long count = 0;

        CountingOutputStream(OutputStream out, LongConsumer countConsumer) {
            super(out);
            this.countConsumer = countConsumer;
        }

        @Override
        protected void beforeWrite(final int n) {
            count += n;
        }

        /**
         * The consumer receives the running total on every close. A stream closed twice reports
         * the same value twice, which is harmless for assigning consumers.
         */
        @Override
        public void close() throws IOException {
            super.close();
            countConsumer.accept(count);
        }
    }

    static class CountingInputStream extends ProxyInputStream {

        private final LongConsumer countConsumer;
        private long count = 0;

        CountingInputStream(InputStream in) {
            this(in, null);
        }

        CountingInputStream(InputStream in, LongConsumer countConsumer) {
            super(in);
            this.countConsumer = countConsumer;
        }

        long getCount() {
            return count;
        }

        @Override
        protected void afterRead(final int n) {
            // A negative n is end of stream (-1) and must not reduce the count.
            if (n < 0) {
                return;
            }
            count += n;
        }

        @Override
        public void close() throws IOException {
            super.close();
            if (countConsumer != null) {
                countConsumer.accept(count);
            }
        }
    }

    static class EntryModes {
        /**
         * Sets the mode of the tar entry {@code to} from the permissions of the file {@code from}.
         * <p>
         * With POSIX attributes the {@code unix:mode} attribute is copied; otherwise a default mode is used, without
         * write permission for non-writable files and with executable bits for Gradle and Maven Wrapper scripts.
         *
         * @param from file whose permissions are used for the given entry
         * @param fromRelativePath path of {@code from} relative to the content root
         * @param to tar entry whose mode is set
         * @param elementType kind of content element to which this entry is added
         * @param supportsPosixFileView true if Posix attributes are supported
         * @throws IOException if error trying to read file attributes
         */
        static void applyMode(Path from, String fromRelativePath, TarArchiveEntry to, ContentElementType elementType, boolean supportsPosixFileView)
            throws IOException {
            if (supportsPosixFileView) {
                // unix:mode includes the file type bits, which are copied into the entry as well.
                to.setMode((int) Files.getAttribute(from, "unix:mode"));
            } else {
                // These are the type bits plus rwxr-xr-x or rw-r--r--. A non-writable file becomes
                // 0100444. A wrapper script becomes 0100755, or 0100555 if it is also
                // non-writable.
                int mode = Files.isDirectory(from) ? 040755 : 0100644;
                if (!Files.isWritable(from)) {
                    // mask write permissions for files and directories
                    mode &= ~0200;
                }
                // make Gradle/Maven Wrapper scripts executable regardless of the original permissions
                if (isWrapperExecutable(elementType, fromRelativePath)) {
                    mode |= 0111; // +x
                }
                to.setMode(mode);
            }
        }

        /**
         * Sets the mode for restoring a tar entry into a file.
         * <p>
         * If POSIX attributes are not supported, only the "write" permission of the original file is retained.
         *
         * @param from the existing tar entry
         * @param to the file that needs the mode set
         * @param supportsPosixFileView true if Posix attributes are supported
         * @throws IOException if any exception occurs during attributes retrieval or setting
         */
        static void applyModeToFile(TarArchiveEntry from, Path to, boolean supportsPosixFileView)
            throws IOException {
            int mode = from.getMode();
            if (supportsPosixFileView) {
                // Sets the full stored mode, including the file type bits.
                Files.setAttribute(to, "unix:mode", from.getMode());
            } else if ((mode & 0200) == 0) {
                to.toFile().setReadOnly();
            }
        }

        /**
         * Returns {@code true} if the provided path points to a Gradle or Maven Wrapper script, whose entry is then
         * stored with the executable bits set regardless of its original permissions.
         */
        private static boolean isWrapperExecutable(ContentElementType elementType, String relativePath) {
            if (!(GRADLE_WRAPPER.equals(elementType) || MAVEN_WRAPPER_DISTRIBUTION.equals(elementType))) {
                return false;
            }
            // This cheap prefix test runs before normalization. relativePath is relative to the
            // content root.
            if (!relativePath.startsWith("wrapper")) {
                return false;
            }
            String normalizedRelativePath = PathNormalizer.normalize(relativePath);
            return isGradleWrapperScript(elementType, normalizedRelativePath)
                || isMavenWrapperScript(elementType, normalizedRelativePath);
        }

        /**
         * matches() requires the whole path. "wrapper/dists/a/b/c/bin/gradle" matches, but a
         * two-level path or "bin/gradle.bat" does not.
         */
        private static final Pattern GRADLE_WRAPPER_PATTERN = Pattern.compile("wrapper/dists/[^/]+/[^/]+/[^/]+/bin/gradle");

        private static boolean isGradleWrapperScript(ContentElementType elementType, String normalizedRelativePath) {
            return GRADLE_WRAPPER.equals(elementType) && GRADLE_WRAPPER_PATTERN.matcher(normalizedRelativePath).matches();
        }

        // Maven Wrapper scripts (mvn, mvnDebug, mvnyjp) sit in a bin directory two or three levels below wrapper/dists.
        private static final Pattern MAVEN_WRAPPER_PATTERN = Pattern.compile("wrapper/dists/(?:[^/]+/[^/]+|[^/]+/[^/]+/[^/]+)/bin/" + "mvn(?:Debug|yjp)?");

        private static boolean isMavenWrapperScript(ContentElementType elementType, String normalizedRelativePath) {
            return MAVEN_WRAPPER_DISTRIBUTION.equals(elementType) && MAVEN_WRAPPER_PATTERN.matcher(normalizedRelativePath).matches();
        }
    }
}
