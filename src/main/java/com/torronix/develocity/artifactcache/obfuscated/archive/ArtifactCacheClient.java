/*
 * Declares the operations a cache client offers against a deployment: a handshake check-in, size
 * queries for artifact identifiers, storing images or uploading archives, locating and downloading
 * artifacts by key, and resolving local paths. Network-facing operations return CompletableFuture
 * values, so their results and failures arrive asynchronously. The nested size-limit records
 * decide whether an artifact fits. HandshakeResult carries which caches the check-in grants, plus
 * any compatibility response. Extending ConnectionProblemHandler means every client also carries
 * that connection-problem handling.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.exception.ConnectionProblemHandler;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.connection.ResolvedEdge;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.CompatibilityResponse;
import com.torronix.develocity.artifactcache.obfuscated.operations.RestoreOperations.RestoreEntry;
import com.torronix.develocity.artifactcache.obfuscated.operations.StoreOperations.StoreEntry;
import com.torronix.develocity.artifactcache.obfuscated.semver.MajorMinorVersion;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

interface ArtifactCacheClient extends ConnectionProblemHandler {

    Optional<ResolvedEdge> deployment();

    /**
     * The version of this deployment's Edge, if known.
     */
    Optional<MajorMinorVersion> edgeVersion();

    /**
     * Completes with the granted cache flags and the optional compatibility response held by
     * HandshakeResult.
     */
    CompletableFuture<HandshakeResult> fetchHandshake();

    /**
     * Completes with a SizeMapLimit, which pairs the sizes keyed by identifier with the
     * deployment's size limit, if any.
     */
    CompletableFuture<SizeMapLimit> queryArtifacts(List<String> identifiers);

    CompletableFuture<Boolean> storeImage(
        String key,
        String image,
        StoreEntry storeEntry
    );

    CompletableFuture<Boolean> uploadArtifact(
        ContentElementType elementType,
        String key,
        Path archive,
        long size,
        StoreEntry storeEntry
    );

    /**
     * Takes several candidate keys. An empty Optional means no match was returned; a present one
     * pairs the matched key with its image.
     */
    CompletableFuture<Optional<ArtifactKey>> findArtifact(List<String> keys, RestoreEntry restoreEntry);

    CompletableFuture<Boolean> downloadArtifact(
        String id,
        Path target,
        RestoreEntry restoreEntry,
        String entryDisplayName,
        Executor executor
    );

    Path resolveArtifactPath(Path directory, String key);

    Path resolveTempPath(Path directory, String key);

    Path normalizePath(Path artifactPath);

    record ArtifactKey(String key, String image) {
    }

    /**
     * Reports whether an artifact of a given size fits within the deployment's maximum artifact size.
     */
    interface SizeLimit {

        boolean fits(long artifactSize);

        Optional<StorageSize> maxSize();
    }

    /**
     * A size limit together with the artifact sizes returned by a query.
     */
    record SizeMapLimit(Map<String, Long> artifactSizes, Optional<StorageSize> limit) implements SizeLimit {

        @Override
        public boolean fits(long artifactSize) {
            // An empty limit means no cap, and the bound is inclusive: with a 100-byte limit, a
            // 100-byte artifact fits and a 101-byte one does not.
            return limit.isEmpty() || artifactSize <= limit.get().getBytes();
        }

        @Override
        public Optional<StorageSize> maxSize() {
            return limit;
        }
    }

    /**
     * Size limit from a deployment's maximum artifact size, optionally carrying its storage size.
     */
    record MaxSizeLimit(boolean capped, Optional<StorageSize> maxArtifactSize, Optional<StorageSize> storageSize) implements SizeLimit {

        /**
         * This factory sets capped to true and ofMaxSize sets it to false, but fits and maxSize
         * read only maxArtifactSize, so both give the same fit result for the same maximum.
         */
        static MaxSizeLimit ofStorageSize(Optional<StorageSize> maxArtifactSize, StorageSize storageSize) {
            return new MaxSizeLimit(true, maxArtifactSize, Optional.of(storageSize));
        }

        static MaxSizeLimit ofMaxSize(Optional<StorageSize> maxArtifactSize) {
            return new MaxSizeLimit(false, maxArtifactSize, Optional.empty());
        }

        @Override
        public boolean fits(long artifactSize) {
            // Uses the same inclusive check as SizeMapLimit, against maxArtifactSize; storageSize
            // plays no part.
            return maxArtifactSize.isEmpty() || artifactSize <= maxArtifactSize.get().getBytes();
        }

        @Override
        public Optional<StorageSize> maxSize() {
            return maxArtifactSize;
        }
    }

    /**
     * The outcome of a check-in: the caches the check-in token grants, and the compatibility handshake if the Edge sent one.
     */
    record HandshakeResult(
        boolean artifactCache,
        boolean setupCache,
        Optional<CompatibilityResponse> handshake
    ) {
    }
}
