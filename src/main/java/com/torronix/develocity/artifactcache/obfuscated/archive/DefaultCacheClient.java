package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.exception.ConnectionErrors;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.connection.ResolvedEdge;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.WorkspaceRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.futures.FailedFutures;
import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.manifest.Manifest;
import com.torronix.develocity.artifactcache.obfuscated.operations.RestoreOperations;
import com.torronix.develocity.artifactcache.obfuscated.operations.StoreOperations;
import com.torronix.enterprise.java.storage.StorageSize;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Runs check-in, stores, restores and image lookups on an {@link ArtifactCacheClient}: an Edge node or a local cache
 * directory.
 * <p>
 * A store archives every selected element that the cache does not hold yet, uploads it under its content digest, and
 * then writes the image: the {@link Manifest} of all stored elements, under {@code <image name>-<suffix>}. The suffix
 * is the store time in UTC, written so that string order is time order, so the newest image of a name is the greatest
 * of its keys. A restore reads the newest image of the first name that has one and
 * extracts each of its entries into the matching restore target.
 */
class DefaultCacheClient implements CacheClient {

    private static final DateTimeFormatter IMAGE_KEY_SUFFIX = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssSSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern IMAGE_KEY_SUFFIX_PATTERN = Pattern.compile("\\d{8}T\\d{9}Z");

    private final CacheOptions options;
    private final ArtifactCacheClient client;
    private final ConsoleLogger consoleLogger;
    private final Clock clock;

    DefaultCacheClient(CacheOptions options, ArtifactCacheClient client, ConsoleLogger consoleLogger, Clock clock) {
        this.options = options;
        this.client = client;
        this.consoleLogger = consoleLogger;
        this.clock = clock;
    }

    @Override
    public Optional<ResolvedEdge> edge() {
        return client.deployment();
    }

    /**
     * A check-in that fails, for example because the Edge refuses it, stops the command through its error path.
     */
    @Override
    public CacheFeatures negotiateFeatures(CacheFeatures features) {
        ArtifactCacheClient.HandshakeResult handshake;
        try {
            handshake = client.fetchHandshake().join();
        } catch (RuntimeException e) {
            throw ConnectionErrors.fatal(FailedFutures.unwrap(e).getMessage());
        }
        handshake.handshake().ifPresent(response -> HandshakeMessages.reportHandshake(response, client.edgeVersion(), consoleLogger));
        CacheFeatures negotiated = features.grantedBy(handshake.artifactCache(), handshake.setupCache());
        consoleLogger.debugFormatted("Negotiated cache features: %s", negotiated);
        return negotiated;
    }

    @Override
    public StoreSession openStore(String key, ContentSelectors contentElements) {
        StoreOperations operations = new StoreOperations(consoleLogger);
        Instant storedAt = clock.instant();
        // Only the cache elements of the built-in roots and the image elements of the workspaces have a place in the
        // image, so no other element is stored.
        List<ContentSelector> selectors = contentElements.selectors().stream()
            .filter(selector -> switch (selector.getContentRoot().getType()) {
                case BuiltInRootType ignored -> selector.getElementType() instanceof ContentElementType.CacheElement;
                case WorkspaceRootType ignored -> selector.getElementType() instanceof ContentElementType.ImageElement;
            })
            .toList();
        ExecutorService executor = newExecutor();
        try {
            List<String> keys = joinAll(selectors.stream()
                .map(selector -> CompletableFuture.supplyAsync(() -> ContentDigests.digest(selector), executor))
                .toList());
            ArtifactCacheClient.SizeMapLimit existing = queryExisting(keys.stream().distinct().toList());

            // Holds the size of every element the cache holds after this store, by selector index.
            Map<Integer, Long> stored = new ConcurrentHashMap<>();
            List<CompletableFuture<Void>> uploads = new ArrayList<>();
            for (int i = 0; i < selectors.size(); i++) {
                ContentSelector selector = selectors.get(i);
                String contentKey = keys.get(i);
                StoreOperations.StoreEntry entry = operations.startEntry(selector.getElementType(), contentKey, selector.getRelativePath(), selector.getContentRoot().getType());
                entry.start();
                Long existingSize = existing.artifactSizes().get(contentKey);
                if (existingSize != null) {
                    entry.markExisting(existingSize);
                    stored.put(i, existingSize);
                } else {
                    int index = i;
                    uploads.add(runOnWorker(() -> store(selector, contentKey, entry, existing)
                        .ifPresent(size -> stored.put(index, size)), entry::markFailed, executor));
                }
            }
            CompletableFuture.allOf(uploads.toArray(CompletableFuture[]::new)).exceptionally(failure -> null).join();

            String imageKey = key + "-" + IMAGE_KEY_SUFFIX.format(storedAt);
            StoreOperations.StoreEntry imageEntry = operations.startEntry(imageKey);
            imageEntry.start();
            String image = JsonUtils.toJson(manifest(selectors, keys, stored, storedAt));
            dumpImage(imageKey, image);
            await(client.storeImage(imageKey, image, imageEntry), imageEntry::markFailed, imageEntry::failIfStarted);
        } finally {
            executor.shutdownNow();
        }
        return operations.finish();
    }

    /**
     * Archives one element and uploads it.
     *
     * @return the archive size when the cache holds the element afterwards
     */
    private Optional<Long> store(ContentSelector selector, String contentKey, StoreOperations.StoreEntry entry, ArtifactCacheClient.SizeLimit sizeLimit) {
        Path root = selector.getContentRoot().getPath();
        Path archive = client.resolveArtifactPath(root, contentKey);
        try {
            TarArchives.createArchive(root, selector, archive, CancellationSignal.after(options.operationTimeout, clock));
            long size = Files.size(archive);
            if (!sizeLimit.fits(size)) {
                entry.markFailed("Content is too large: " + StorageSize.ofBytes(size));
                return Optional.empty();
            }
            boolean uploaded = Boolean.TRUE.equals(await(client.uploadArtifact(selector.getElementType(), contentKey, archive, size, entry),
                entry::markFailed, entry::failIfStarted));
            return uploaded ? Optional.of(size) : Optional.empty();
        } catch (IOException | RuntimeException e) {
            failed(e, entry::markFailed, entry::failIfStarted);
            return Optional.empty();
        } finally {
            IoSupport.runUnchecked(() -> Files.deleteIfExists(archive));
        }
    }

    /**
     * Asks for the existing keys in batches of at most {@code --max-keys-per-batch-check} keys. A batch that cannot be
     * checked counts as holding none of its keys, so their stores go ahead and fail or succeed each on its own.
     */
    private ArtifactCacheClient.SizeMapLimit queryExisting(List<String> keys) {
        Map<String, Long> sizes = new HashMap<>();
        Optional<StorageSize> limit = Optional.empty();
        int batchSize = Math.max(1, options.maxKeysPerBatchCheck);
        for (int from = 0; from < keys.size(); from += batchSize) {
            ArtifactCacheClient.SizeMapLimit batch = Objects.requireNonNullElse(
                await(client.queryArtifacts(keys.subList(from, Math.min(keys.size(), from + batchSize))),
                    (reason, error) -> consoleLogger.errorWithCause("Could not check for existing entries: " + reason, error),
                    consoleLogger::debug),
                new ArtifactCacheClient.SizeMapLimit(Map.of(), Optional.empty()));
            sizes.putAll(batch.artifactSizes());
            limit = limit.or(batch::limit);
        }
        return new ArtifactCacheClient.SizeMapLimit(sizes, limit);
    }

    private static Manifest manifest(List<ContentSelector> selectors, List<String> keys, Map<Integer, Long> stored, Instant storedAt) {
        Map<BuiltInRootType, Map<ContentElementType.CacheElement, Manifest.Group>> cacheEntries = new LinkedHashMap<>();
        Map<String, Map<ContentElementType.ImageElement, Manifest.Group>> workspaceEntries = new LinkedHashMap<>();
        for (int i = 0; i < selectors.size(); i++) {
            Long size = stored.get(i);
            if (size == null) {
                continue;
            }
            ContentSelector selector = selectors.get(i);
            ContentRoot root = selector.getContentRoot();
            Manifest.Group group = switch (root.getType()) {
                case BuiltInRootType type -> group(cacheEntries.computeIfAbsent(type, key -> new LinkedHashMap<>()),
                    (ContentElementType.CacheElement) selector.getElementType(), storedAt);
                case WorkspaceRootType ignored -> group(workspaceEntries.computeIfAbsent(PathNormalizer.normalize(root.getPath()), key -> new LinkedHashMap<>()),
                    (ContentElementType.ImageElement) selector.getElementType(), storedAt);
            };
            group.entries().add(new Manifest.CacheEntry(PathNormalizer.normalize(selector.getRelativePath()), keys.get(i), size));
        }
        return new Manifest(storedAt, cacheEntries, workspaceEntries);
    }

    private static <T extends ContentElementType> Manifest.Group group(Map<T, Manifest.Group> groups, T elementType, Instant storedAt) {
        return groups.computeIfAbsent(elementType, type -> new Manifest.Group(new Manifest.Metadata(storedAt), new ArrayList<>()));
    }

    @Override
    public RestoreSession openRestore(List<String> keys, RestoreTargets targets, RefreshPolicy refreshPolicy, CacheFeatures features) {
        RestoreOperations operations = new RestoreOperations(consoleLogger);
        Optional<FoundImage> image = findImage(keys, operations);
        if (image.isEmpty()) {
            return operations.finish();
        }
        Manifest manifest = image.get().manifest();
        ExecutorService executor = newExecutor();
        // The workers wait for their downloads, so the extraction that a download hands off runs on threads of its own.
        ExecutorService extraction = Executors.newCachedThreadPool(DefaultCacheClient::daemonThread);
        try {
            List<CompletableFuture<Void>> downloads = new ArrayList<>();
            manifest.cacheEntries().forEach((rootType, groups) -> {
                Optional<RestoreTarget> target = targets.find(rootType);
                if (target.isEmpty()) {
                    consoleLogger.debugFormatted("Not restoring the %s content of image %s: no restore target", rootType.getDisplayName(), image.get().name());
                    return;
                }
                downloads.addAll(restoreGroups(target.get(), groups, features, operations, executor, extraction));
            });
            manifest.workspaceEntries().forEach((workspaceRoot, groups) -> downloads.addAll(restoreGroups(
                RestoreTarget.forWorkspace(workspaceRoot), groups, features, operations, executor, extraction)));
            CompletableFuture.allOf(downloads.toArray(CompletableFuture[]::new)).join();
        } finally {
            executor.shutdownNow();
            extraction.shutdownNow();
        }
        return operations.finish(image.get().name(), refreshReason(refreshPolicy, manifest));
    }

    /**
     * Starts the download of each entry of the groups that the features include and that the target does not hold yet.
     */
    private List<CompletableFuture<Void>> restoreGroups(RestoreTarget target, Map<? extends ContentElementType, Manifest.Group> groups, CacheFeatures features,
                                                        RestoreOperations operations, ExecutorService executor, ExecutorService extraction) {
        ContentRoot root = target.contentRoot();
        List<CompletableFuture<Void>> downloads = new ArrayList<>();
        groups.forEach((elementType, group) -> {
            if (!features.includes(elementType.getStorageKind())) {
                return;
            }
            for (Manifest.CacheEntry cacheEntry : group.entries()) {
                RestoreOperations.RestoreEntry entry = operations.startEntry(elementType, cacheEntry.key(), Path.of(cacheEntry.path()), root);
                if (target.contains(cacheEntry.path())) {
                    entry.markSkipped();
                    continue;
                }
                // Each download starts, and its operation timeout runs, only once a worker takes it up.
                downloads.add(runOnWorker(() -> {
                    entry.start();
                    // The extraction checks that every archive entry stays inside the root, so it gets the
                    // root's normalized absolute path.
                    await(client.downloadArtifact(cacheEntry.key(), root.path().toAbsolutePath().normalize(), entry, cacheEntry.path(), extraction),
                        entry::markFailed, entry::failIfStarted);
                }, entry::markFailed, executor));
            }
        });
        return downloads;
    }

    /**
     * Hands an upload or a download to the workers. One that waits for a worker longer than {@code --max-wait-time}
     * does not run, and fails with {@code fail} instead; the wait ends when a worker takes it up.
     */
    private CompletableFuture<Void> runOnWorker(Runnable operation, Consumer<String> fail, ExecutorService executor) {
        Instant queuedAt = clock.instant();
        return CompletableFuture.runAsync(() -> {
            Duration waited = Duration.between(queuedAt, clock.instant());
            if (waited.compareTo(options.getMaxWaitTime()) > 0) {
                fail.accept("waited " + waited + " for a worker, longer than the max wait time " + options.getMaxWaitTime() + " (--max-wait-time)");
            } else {
                operation.run();
            }
        }, executor);
    }

    /**
     * Only element types that support a refresh take part. The reasons of several groups are joined.
     */
    @Nullable
    private static String refreshReason(RefreshPolicy refreshPolicy, Manifest manifest) {
        if (refreshPolicy.explicitlyRequested()) {
            return RefreshPolicy.EXPLICIT_REASON;
        }
        List<String> reasons = manifest.cacheEntries().values().stream()
            .flatMap(groups -> groups.entrySet().stream())
            .filter(group -> group.getKey().isManifest())
            .flatMap(group -> refreshPolicy.reasonFor(group.getValue().metadata()).map(reason -> group.getKey().getName() + ": " + reason).stream())
            .toList();
        return reasons.isEmpty() ? null : String.join("; ", reasons);
    }

    /**
     * Whether {@code key} is the key of an image of {@code name}: the name, "-" and a store time. The images of a
     * longer name that begins with the same words, such as {@code ci-linux} for {@code ci}, are not.
     */
    static boolean isImageOf(String key, String name) {
        return key.startsWith(name + "-") && IMAGE_KEY_SUFFIX_PATTERN.matcher(key.substring(name.length() + 1)).matches();
    }

    @Override
    public Optional<LookupResult> lookup(List<String> cacheKeys, RestoreOperations restore) {
        return findImage(cacheKeys, restore).map(image -> new LookupResult(image.name(), image.manifest()));
    }

    /**
     * @param name the image name, of those looked up, whose newest image was found
     */
    private record FoundImage(String name, Manifest manifest) {}

    private Optional<FoundImage> findImage(List<String> imageNames, RestoreOperations operations) {
        RestoreOperations.RestoreEntry entry = operations.startEntry(String.join(",", imageNames));
        entry.start();
        Optional<ArtifactCacheClient.ArtifactKey> found = Objects.requireNonNullElse(
            await(client.findArtifact(imageNames, entry), entry::markFailed, entry::failIfStarted), Optional.empty());
        if (found.isEmpty()) {
            return Optional.empty();
        }
        // An Edge answers the newest key with a name's prefix, which can be the image of a longer name.
        Optional<String> name = imageNames.stream().filter(candidate -> isImageOf(found.get().key(), candidate)).findFirst();
        if (name.isEmpty()) {
            entry.markNotFound();
            return Optional.empty();
        }
        dumpImage(found.get().key(), found.get().image());
        return Optional.of(new FoundImage(name.get(), JsonUtils.fromJson(found.get().image(), Manifest.class)));
    }

    /**
     * With {@code --debug-dump-image-directory}, also writes the image as plain JSON to {@code <directory>/<image
     * key>.json}. A failure to write it does not stop the command.
     */
    private void dumpImage(String imageKey, String image) {
        if (options.debugDumpImageDirectory == null) {
            return;
        }
        Path file = options.debugDumpImageDirectory.resolve(imageKey + ".json");
        try {
            Files.createDirectories(options.debugDumpImageDirectory);
            Files.writeString(file, image);
            consoleLogger.debugFormatted("Dumped image %s to %s", imageKey, file);
        } catch (IOException e) {
            consoleLogger.warnFormatted("Could not dump image %s to %s: %s", imageKey, file, e.getMessage());
        }
    }

    /**
     * The future's value, or null when it failed or did not complete within {@code --operation-timeout}; the failure
     * is reported as {@link #failed} says.
     */
    @Nullable
    private <T> T await(CompletableFuture<T> future, FailureReporter report, Consumer<String> reportAgain) {
        try {
            return future.get(options.operationTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            failed(e, report, reportAgain);
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            failed(FailedFutures.unwrap(e), report, reportAgain);
        }
        return null;
    }

    @FunctionalInterface
    private interface FailureReporter {
        void markFailed(String reason, Throwable error);
    }

    /**
     * A terminal failure has already been reported by the client that closed, so it goes only to {@code reportAgain},
     * which reports quietly; any other failure is reported here.
     */
    private static void failed(Throwable failure, FailureReporter report, Consumer<String> reportAgain) {
        if (failure instanceof TerminalArtifactCacheException) {
            reportAgain.accept(failure.getMessage());
        } else {
            report.markFailed(Objects.requireNonNullElse(failure.getMessage(), failure.toString()), failure);
        }
    }

    private static <T> List<T> joinAll(List<CompletableFuture<T>> futures) {
        return futures.stream().map(CompletableFuture::join).toList();
    }

    @Override
    public void close() {
        client.close();
    }

    private ExecutorService newExecutor() {
        return Executors.newFixedThreadPool(options.effectiveOperationConcurrency(), DefaultCacheClient::daemonThread);
    }

    private static Thread daemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "artifact-cache-operation");
        thread.setDaemon(true);
        return thread;
    }
}
