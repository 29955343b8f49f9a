package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.connection.ResolvedEdge;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.TrustLevel;
import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.operations.RestoreOperations.RestoreEntry;
import com.torronix.develocity.artifactcache.obfuscated.operations.StoreOperations.StoreEntry;
import com.torronix.develocity.artifactcache.obfuscated.semver.MajorMinorVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

/**
 * A cache in a local directory, given with {@code --edge-dir}: each entry, content or image, is the file
 * {@code <directory>/<key>}.
 * <p>
 * There is no check-in and no token, so the requested cache features stand. The directory holds only what the
 * user's own stores put there, so every entry counts as trusted. Entries are written to a temporary file first and
 * then moved into place, so a reader never sees a half-written entry.
 */
class LocalCacheStore implements ArtifactCacheClient {

    private static final String TEMP_DIRECTORY = ".tmp";
    private static final Optional<TrustLevel> CLASSIFICATION = Optional.of(TrustLevel.TRUSTED);

    private final Path cacheDirectory;
    private final ConsoleLogger consoleLogger;

    LocalCacheStore(Path cacheDirectory, ConsoleLogger consoleLogger) {
        this.cacheDirectory = cacheDirectory;
        this.consoleLogger = consoleLogger;
    }

    @Override
    public Optional<ResolvedEdge> deployment() {
        return Optional.empty();
    }

    @Override
    public Optional<MajorMinorVersion> edgeVersion() {
        return Optional.empty();
    }

    @Override
    public CompletableFuture<HandshakeResult> fetchHandshake() {
        return CompletableFuture.completedFuture(new HandshakeResult(true, true, Optional.empty()));
    }

    @Override
    public CompletableFuture<SizeMapLimit> queryArtifacts(List<String> keys) {
        Map<String, Long> sizes = new HashMap<>();
        for (String key : keys) {
            Path entry = cacheDirectory.resolve(key);
            if (Files.isRegularFile(entry)) {
                sizes.put(key, IoSupport.unchecked(() -> Files.size(entry)));
            }
        }
        // A local directory sets no maximum entry size.
        return CompletableFuture.completedFuture(new SizeMapLimit(sizes, Optional.empty()));
    }

    @Override
    public CompletableFuture<Boolean> storeImage(String key, String image, StoreEntry storeEntry) {
        byte[] content = ContentCodec.encode(image);
        Path temporary = resolveTempPath(cacheDirectory, key);
        IoSupport.unchecked(() -> Files.write(temporary, content));
        moveIntoPlace(temporary, key);
        storeEntry.markStored(content.length, CLASSIFICATION);
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public CompletableFuture<Boolean> uploadArtifact(ContentElementType elementType, String key, Path archive, long size, StoreEntry storeEntry) {
        moveIntoPlace(archive, key);
        storeEntry.markStored(size, CLASSIFICATION);
        return CompletableFuture.completedFuture(true);
    }

    /**
     * For each name in turn, the greatest key of an image of that name: its newest image.
     */
    @Override
    public CompletableFuture<Optional<ArtifactKey>> findArtifact(List<String> names, RestoreEntry restoreEntry) {
        for (String name : names) {
            Optional<Path> newest = IoSupport.unchecked(() -> {
                if (!Files.isDirectory(cacheDirectory)) {
                    return Optional.<Path>empty();
                }
                try (Stream<Path> entries = Files.list(cacheDirectory)) {
                    return entries.filter(entry -> DefaultCacheClient.isImageOf(entry.getFileName().toString(), name))
                        .max(Comparator.comparing(entry -> entry.getFileName().toString()));
                }
            });
            if (newest.isPresent()) {
                byte[] image = IoSupport.unchecked(() -> Files.readAllBytes(newest.get()));
                restoreEntry.markRestored(image.length, CLASSIFICATION);
                return CompletableFuture.completedFuture(Optional.of(new ArtifactKey(newest.get().getFileName().toString(), ContentCodec.decode(image))));
            }
        }
        restoreEntry.markNotFound();
        return CompletableFuture.completedFuture(Optional.empty());
    }

    @Override
    public CompletableFuture<Boolean> downloadArtifact(String key, Path target, RestoreEntry restoreEntry, String entryDisplayName, Executor executor) {
        Path entry = cacheDirectory.resolve(key);
        if (!Files.isRegularFile(entry)) {
            restoreEntry.markNotFound();
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> {
            TarArchives.CountingInputStream input = new TarArchives.CountingInputStream(IoSupport.unchecked(() -> Files.newInputStream(entry)));
            // extractArchive closes the stream, so the count is final afterwards.
            TarArchives.extractArchive(input, target, entryDisplayName, consoleLogger::error);
            restoreEntry.markRestored(input.getCount(), CLASSIFICATION);
            return true;
        }, executor);
    }

    /**
     * Archives are created in the cache directory itself, so that storing one is a move.
     */
    @Override
    public Path resolveArtifactPath(Path directory, String key) {
        return resolveTempPath(directory, key);
    }

    /**
     * A new file for each call, so that stores running at the same time never write to each other's files.
     */
    @Override
    public Path resolveTempPath(Path directory, String key) {
        Path temporaryDirectory = cacheDirectory.resolve(TEMP_DIRECTORY);
        return IoSupport.unchecked(() -> Files.createTempFile(Files.createDirectories(temporaryDirectory), key, ".part"));
    }

    @Override
    public Path normalizePath(Path artifactPath) {
        return artifactPath.toAbsolutePath().normalize();
    }

    private void moveIntoPlace(Path file, String key) {
        IoSupport.unchecked(() -> Files.move(file, cacheDirectory.resolve(key), StandardCopyOption.REPLACE_EXISTING));
    }

    @Override
    public void close() {
    }
}
