package com.torronix.develocity.artifactcache.cli.commands.metrics;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.RestoreSession;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.RestoreSession.RestoreOutcome;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreMetricsEvent;

import java.util.Arrays;
import java.util.Map;

/**
 * The figures of one restore, as the console report, the metrics files and the metrics events show them.
 */
public final class RestoreMetrics {

    private static final String ARTIFACT_CACHE_FEATURE = "ARTIFACT_CACHE";
    private static final String SETUP_CACHE_FEATURE = "SETUP_CACHE";

    private RestoreMetrics() {
    }

    /**
     * The figures of one restore, whether it completed or stopped. Images are counted apart from artifacts, which are
     * the content entries of both caches. A stopped restore has all counts at zero.
     *
     * @param failure the title of the error that stopped the restore, null when it completed
     * @param usedImageName the image name whose image was restored, null when none was
     * @param artifactCacheMetrics the figures of the artifact cache, null when that feature was not part of the restore
     * @param setupCacheMetrics the figures of the setup cache, null when that feature was not part of the restore
     */
    public record Summary(
        @Nullable String failure,
        long wallClockDurationInMillis,
        long restoredArtifactSizeInBytes,
        long imagesCount,
        long restoredImagesCount,
        long notFoundImagesCount,
        long failedImagesCount,
        long artifactsCount,
        long restoredArtifactsCount,
        long notFoundArtifactsCount,
        long skippedArtifactsCount,
        long failedArtifactsCount,
        @Nullable String usedImageName,
        @Nullable CacheMetrics artifactCacheMetrics,
        @Nullable CacheMetrics setupCacheMetrics
    ) {

        /**
         * The totals count every entry the restore tried, whatever its outcome, so they can exceed the sum of the
         * outcomes reported next to them. The wall-clock duration is the session's, not the sum of the entries'.
         *
         * @param features the negotiated features, which decide the per-feature figures
         * @param environmentVariables the environment of the run; none of the figures depends on it
         */
        public static Summary cacheMetricsForSuccess(
            RestoreSession session,
            CacheFeatures features,
            Map<String, String> environmentVariables
        ) {
            return new Summary(
                null,
                session.elapsed().toMillis(),
                session.bytes(ContentEntryKind.ARTIFACT_CACHE_ENTRY, RestoreOutcome.RESTORED)
                    + session.bytes(ContentEntryKind.SETUP_CACHE_ENTRY, RestoreOutcome.RESTORED),
                total(session, ContentEntryKind.IMAGE_ENTRY),
                session.count(ContentEntryKind.IMAGE_ENTRY, RestoreOutcome.RESTORED),
                session.count(ContentEntryKind.IMAGE_ENTRY, RestoreOutcome.NOT_FOUND),
                session.count(ContentEntryKind.IMAGE_ENTRY, RestoreOutcome.FAILED),
                total(session, ContentEntryKind.ARTIFACT_CACHE_ENTRY) + total(session, ContentEntryKind.SETUP_CACHE_ENTRY),
                artifactCount(session, RestoreOutcome.RESTORED),
                artifactCount(session, RestoreOutcome.NOT_FOUND),
                artifactCount(session, RestoreOutcome.SKIPPED),
                artifactCount(session, RestoreOutcome.FAILED),
                session.matchedKey().orElse(null),
                features.includesArtifactCache() ? CacheMetrics.of(session, ContentEntryKind.ARTIFACT_CACHE_ENTRY) : null,
                features.includesSetupCache() ? CacheMetrics.of(session, ContentEntryKind.SETUP_CACHE_ENTRY) : null
            );
        }

        /**
         * Nothing was restored, so every figure is zero. A feature has (zero) figures when it was negotiated before
         * the error, so that the report names the same features as a completed restore would.
         *
         * @param features the negotiated features, null when the error came before check-in
         */
        public static Summary cacheMetricsForError(String stopExceptionTitle, @Nullable CacheFeatures features) {
            return new Summary(
                stopExceptionTitle,
                0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0, 0,
                null,
                features != null && features.includesArtifactCache() ? CacheMetrics.NONE : null,
                features != null && features.includesSetupCache() ? CacheMetrics.NONE : null
            );
        }

        /**
         * Each image and each artifact is one cache operation.
         */
        public long operationsCount() {
            return imagesCount + artifactsCount;
        }

        /**
         * Commits one event per feature that has figures. Whether an event is recorded is up to its own settings, not
         * to those of the command's event.
         */
        public void maybeCommitMetricsEvents() {
            commitEvent(ARTIFACT_CACHE_FEATURE, artifactCacheMetrics);
            commitEvent(SETUP_CACHE_FEATURE, setupCacheMetrics);
        }

        private void commitEvent(String cacheFeature, @Nullable CacheMetrics metrics) {
            if (metrics == null) {
                return;
            }
            RestoreMetricsEvent event = new RestoreMetricsEvent();
            if (event.shouldCommit()) {
                event.cacheFeature = cacheFeature;
                event.failure = failure;
                event.wallClockDurationInMillis = wallClockDurationInMillis;
                event.restoredArtifactsSizeInBytes = metrics.restoredArtifactsSizeInBytes();
                event.serialDurationInMillis = metrics.serialDurationInMillis();
                event.restoredArtifactsCount = metrics.restoredArtifactsCount();
                event.notFoundArtifactsCount = metrics.notFoundArtifactsCount();
                event.failedArtifactsCount = metrics.failedArtifactsCount();
                event.commit();
            }
        }

        private static long total(RestoreSession session, ContentEntryKind kind) {
            return Arrays.stream(RestoreOutcome.values()).mapToLong(outcome -> session.count(kind, outcome)).sum();
        }

        private static long artifactCount(RestoreSession session, RestoreOutcome outcome) {
            return session.count(ContentEntryKind.ARTIFACT_CACHE_ENTRY, outcome)
                + session.count(ContentEntryKind.SETUP_CACHE_ENTRY, outcome);
        }
    }

    /**
     * The figures of one cache feature.
     *
     * @param serialDurationInMillis the durations of the feature's entries added up, which exceeds the wall-clock time
     * when entries are restored in parallel
     */
    public record CacheMetrics(
        long restoredArtifactsSizeInBytes,
        long serialDurationInMillis,
        long restoredArtifactsCount,
        long notFoundArtifactsCount,
        long failedArtifactsCount
    ) {

        static final CacheMetrics NONE = new CacheMetrics(0, 0, 0, 0, 0);

        static CacheMetrics of(RestoreSession session, ContentEntryKind kind) {
            return new CacheMetrics(
                session.bytes(kind, RestoreOutcome.RESTORED),
                session.elapsed(kind).toMillis(),
                session.count(kind, RestoreOutcome.RESTORED),
                session.count(kind, RestoreOutcome.NOT_FOUND),
                session.count(kind, RestoreOutcome.FAILED)
            );
        }
    }
}
