package com.torronix.develocity.artifactcache.obfuscated.archive;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.torronix.develocity.artifactcache.cli.exception.ConnectionProblemHandler;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.checks.Preconditions;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.connection.ResolvedEdge;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.manifest.Manifest;
import com.torronix.develocity.artifactcache.obfuscated.operations.RestoreOperations;

/**
 * A cache client abstraction to store and restore cache entries, backed either by a local cache directory or by an
 * edge location.
 */
public interface CacheClient extends ConnectionProblemHandler {

    /**
     * Backed by a LocalCacheStore in cacheDirectory.
     */
    static CacheClient create(
        Path cacheDirectory,
        CacheOptions cacheRequestOptions,
        ConsoleLogger consoleLogger,
        Clock clock
    ) {
        return new DefaultCacheClient(cacheRequestOptions, new LocalCacheStore(cacheDirectory, consoleLogger), consoleLogger, clock);
    }

    static CacheClient create(
        ResolvedEdge edgeLocation,
        String accessToken,
        CacheOptions cacheRequestOptions,
        EntitlementVerifier tokenVerifier,
        ConsoleLogger consoleLogger,
        Clock clock,
        boolean allowUntrustedServer
    ) {
        // The HTTP version and edge response timeout come from cacheRequestOptions.
        // allowUntrustedServer is passed on to EdgeCacheClient unchanged.
        return new DefaultCacheClient(cacheRequestOptions,
            new EdgeCacheClient(edgeLocation, accessToken, cacheRequestOptions.httpVersion(), cacheRequestOptions.edgeResponseTimeout, tokenVerifier, consoleLogger,
                allowUntrustedServer),
            consoleLogger,
            clock);
    }

    /**
     * The edge location of this client, empty otherwise.
     */
    Optional<ResolvedEdge> edge();

    /**
     * Performs the cache feature negotiation.
     *
     * @param features the cache features to be negotiated
     * @return the negotiated cache features
     */
    CacheFeatures negotiateFeatures(CacheFeatures features);

    StoreSession openStore(String key, ContentSelectors contentElements);

    /**
     * The features passed here are given to the restore session as they are. Whether they must
     * come from negotiateFeatures is not enforced.
     */
    RestoreSession openRestore(List<String> keys, RestoreTargets targets, RefreshPolicy refreshPolicy, CacheFeatures features);

    /**
     * Looks up a cache entry. Order of the {@code cacheKeys} should be from most specific to least specific.
     *
     * @param cacheKeys cache key to lookup with ordered from most specific to least specific
     * @param restore {@link RestoreOperations} of this lookup
     * @return Optional of cache entry and its cache key, empty if not found.
     */
    Optional<LookupResult> lookup(List<String> cacheKeys, RestoreOperations restore);

    /**
     * Counters shared by store and restore sessions. classify reports trusted and classified entry
     * counts for a single entry kind.
     */
    interface TransferStats {
        long totalCount();

        long totalBytes();

        Duration elapsed();

        ClassificationCounts classify(ContentEntryKind kind);
    }

    /**
     * Trusted vs. classified counters specific to a store / restore.
     */
    record ClassificationCounts(long trusted, long classified) {
        /**
         * A valid zero value to use when nothing was classified.
         */
        public static final ClassificationCounts EMPTY = new ClassificationCounts(0, 0);

        /**
         * The invariant is 0 <= trusted <= classified. For example, (2, 5) is accepted, while (5,
         * 2) and (-1, 0) throw.
         */
        public ClassificationCounts {
            Preconditions.checkArgument(
                trusted >= 0 && classified >= 0,
                () -> "Classification counts must not be negative, but were trusted=%s, classified=%s".formatted(trusted, classified)
            );
            Preconditions.checkArgument(
                trusted <= classified,
                () -> "Trusted entries must be a subset of the classified ones, but were trusted=%s, classified=%s".formatted(trusted, classified)
            );
        }
    }

    interface StoreSession extends TransferStats {

        long count(ContentEntryKind kind, StoreOutcome outcome);

        long count(ContentElementType type, StoreOutcome outcome);

        long bytes(ContentEntryKind kind, StoreOutcome outcome);

        long bytes(ContentElementType type, StoreOutcome outcome);

        Duration elapsed(ContentEntryKind kind);

        Duration elapsed(ContentElementType type);

        Set<ContentElementType> elementTypes();

        /**
         * Represents the outcomes of a cache store operation.
         */
        enum StoreOutcome {
            STARTED,
            /**
             * A non-existing entry was stored.
             */
            STORED,

            /**
             * The entry already existed.
             */
            EXISTING,

            /**
             * An error occurred during the store operation.
             */
            FAILED
        }
    }

    interface RestoreSession extends TransferStats {

        long count(ContentEntryKind kind, RestoreOutcome outcome);

        long count(ContentElementType type, RestoreOutcome outcome);

        long bytes(ContentEntryKind kind, RestoreOutcome outcome);

        long bytes(ContentElementType type, RestoreOutcome outcome);

        Duration elapsed(ContentEntryKind kind);

        Duration elapsed(ContentElementType type);

        Optional<String> matchedKey();

        Optional<String> findRefreshReason();

        Set<ContentElementType> elementTypes();

        List<RestoredEntry> restoredEntries();

        enum RestoreOutcome {
            STARTED,

            /**
             * The entry was restored.
             */
            RESTORED,

            /**
             * The expected entry was not found in the build cache.
             */
            NOT_FOUND,

            SKIPPED,

            /**
             * An error occurred during the restore operation.
             */
            FAILED
        }
    }

    /**
     * Records which root and path an element was restored to, together with its element type.
     */
    record RestoredEntry(ContentElementType elementType, ContentRoot root, Path path) {}

    /**
     * Result object which contain the cache entry and exact cache key which matched.
     *
     * @param matchedKey exact cache key matched against cache entry.
     * @param entry cache entry found for this cache key.
     */
    record LookupResult(String matchedKey, Manifest entry) {}
}
