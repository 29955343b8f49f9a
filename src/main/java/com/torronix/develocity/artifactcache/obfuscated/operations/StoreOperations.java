/*
 * Records each item of a store run and summarizes the run at the end. A caller takes a StoreEntry
 * from startEntry, calls start, then marks the entry stored, existing or failed. finish groups all
 * entries by kind and by element type into a StoreSummary of counts, bytes and times, plus trust
 * counts of the stored entries. An entry found already in the cache still records its byte size.
 */
package com.torronix.develocity.artifactcache.obfuscated.operations;

import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.TrustLevel;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class StoreOperations extends OperationStatistics {

    /**
     * Starts as STARTED with 0 bytes and zero duration. Only markStored sets a duration and a
     * trust level.
     */
    public static class StoreEntry {

        private final ConsoleLogger logger;
        private final ContentElementType entryType;
        private final String cacheKey;
        private final Optional<Path> cachePath;
        private final Optional<ContentRootType> contentType;
        /**
         * Null until start is called. markStored throws NullPointerException without it, while
         * markExisting and the failure marks never read it.
         */
        @Nullable
        private volatile Instant startedAt;
        private volatile Optional<TrustLevel> classification = Optional.empty();
        CacheClient.StoreSession.StoreOutcome outcome = CacheClient.StoreSession.StoreOutcome.STARTED;
        Duration duration = Duration.ZERO;
        long bytes = 0;

        StoreEntry(
                ContentElementType entryType,
                String cacheKey,
                Optional<Path> cachePath,
                Optional<ContentRootType> contentType,
                ConsoleLogger consoleLogger
        ) {
            this.entryType = entryType;
            this.cacheKey = cacheKey;
            this.cachePath = cachePath;
            this.contentType = contentType;
            this.logger = consoleLogger;
        }

        /**
         * Restarting resets both the outcome and the timestamp.
         */
        public void start() {
            outcome = CacheClient.StoreSession.StoreOutcome.STARTED;
            startedAt = Instant.now();
        }

        /**
         * Stores with no trust level, so the entry is left out of the trust counts.
         */
        public void markStored(long bytes) {
            markStored(bytes, Optional.empty());
        }

        /**
         * The duration covers start to now, and the summary sums these per kind and per element
         * type.
         */
        public void markStored(long bytes, Optional<TrustLevel> appliedClassification) {
            outcome = CacheClient.StoreSession.StoreOutcome.STORED;
            this.bytes = bytes;
            classification = appliedClassification;
            duration = Duration.between(Objects.requireNonNull(startedAt), Instant.now());

            StorageSize size = StorageSize.ofBytes(bytes);
            logger.debugFormatted("Stored %s (key: %s%s%s, %s in %s%s)", kindLabel(), cacheKey, contentTypeLog(contentType), cachePathLog(cachePath),
                    size, DurationFormat.format(duration), classificationLog(appliedClassification));
        }

        /**
         * Records the size but no duration or classification. An existing entry therefore adds to
         * EXISTING bytes but counts neither in elapsed time nor in trust counts.
         */
        public void markExisting(long bytes) {
            outcome = CacheClient.StoreSession.StoreOutcome.EXISTING;
            this.bytes = bytes;
            logger.debugFormatted("Content already exists in cache (key: %s%s%s)", cacheKey, contentTypeLog(contentType), cachePathLog(cachePath));
        }

        /**
         * Gives the same outcome as markFailedInfo and differs only in logging through
         * warnFormatted instead of debugFormatted.
         */
        public void markFailed(String reason) {
            outcome = CacheClient.StoreSession.StoreOutcome.FAILED;
            logger.warnFormatted("Could not store %s (key: %s%s%s, reason: %s)", kindLabel(), cacheKey, contentTypeLog(contentType), cachePathLog(cachePath), reason);
        }

        public void markFailedInfo(String reason) {
            outcome = CacheClient.StoreSession.StoreOutcome.FAILED;
            logger.debugFormatted("Could not store %s (key: %s%s%s, reason: %s)", kindLabel(), cacheKey, contentTypeLog(contentType), cachePathLog(cachePath), reason);
        }

        /**
         * Fails only an entry that is still STARTED. Any other outcome stays, and no message is
         * written.
         */
        public void failIfStarted(String reason) {
            if (this.outcome != CacheClient.StoreSession.StoreOutcome.STARTED) {
                return;
            }

            markFailedInfo(reason);
        }

        public void markFailed(String reason, Throwable error) {
            outcome = CacheClient.StoreSession.StoreOutcome.FAILED;
            // Formatted here because errorWithCause takes a finished message together with the
            // cause.
            logger.errorWithCause("Could not store %s (key: %s%s%s, reason: %s)".formatted(kindLabel(), cacheKey, contentTypeLog(contentType), cachePathLog(cachePath), reason), error);
        }

        private CacheClient.StoreSession.StoreOutcome getOutcome() {
            return this.outcome;
        }

        private Optional<TrustLevel> getClassification() {
            return this.classification;
        }

        private long getBytes() {
            return this.bytes;
        }

        private ContentElementType getEntryType() {
            return entryType;
        }

        private ContentEntryKind getEntryKind() {
            return this.entryType.getStorageKind();
        }

        private Duration getDuration() {
            return this.duration;
        }

        private String kindLabel() {
            // Used only in log text: "image" for IMAGE_ENTRY, otherwise "content".
            return getEntryKind() == ContentEntryKind.IMAGE_ENTRY ? "image" : "content";
        }

        private static String cachePathLog(Optional<Path> cachePath) {
            // Returns an empty string when the value is absent, so the ", path: ..." part is left
            // out of the message. The other two helpers work the same way.
            return cachePath.map(path -> ", path: %s".formatted(path)).orElse("");
        }

        private static String contentTypeLog(Optional<ContentRootType> contentType) {
            return contentType.map(type -> ", type: %s".formatted(type.getDisplayName())).orElse("");
        }

        private static String classificationLog(Optional<TrustLevel> appliedClassification) {
            return appliedClassification.map(classification -> ", classification: %s".formatted(classification)).orElse("");
        }
    }

    /**
     * Callers reach this record only as the StoreSession returned by finish. Every lookup defaults
     * to zero for groups that never occurred.
     */
    private record StoreSummary(
            Map<ContentEntryKind, Map<CacheClient.StoreSession.StoreOutcome, LongSummaryStatistics>> statsByKind,
            Map<ContentEntryKind, Duration> durationByKind,
            Map<ContentElementType, Map<CacheClient.StoreSession.StoreOutcome, LongSummaryStatistics>> statsByEntryType,
            Map<ContentElementType, Duration> durationByEntryType,
            Duration duration,
            Map<ContentEntryKind, CacheClient.ClassificationCounts> countsByKind
    ) implements CacheClient.StoreSession {

        @Override
        public CacheClient.ClassificationCounts classify(ContentEntryKind kind) {
            // A kind with no classified stored entry gets EMPTY.
            return countsByKind.getOrDefault(kind, CacheClient.ClassificationCounts.EMPTY);
        }

        @Override
        public long totalCount() {
            // Every entry is in exactly one kind-and-outcome group, so this equals the number of
            // entries, failed and unfinished ones included.
            return statsByKind.values().stream()
                    .flatMap(map -> map.values().stream())
                    .mapToLong(LongSummaryStatistics::getCount)
                    .sum();
        }

        @Override
        public long totalBytes() {
            // Sums stored and existing sizes alike, since both of those marks set bytes.
            return statsByKind.values().stream()
                    .flatMap(map -> map.values().stream())
                    .mapToLong(LongSummaryStatistics::getSum)
                    .sum();
        }

        @Override
        public long count(ContentEntryKind kind, CacheClient.StoreSession.StoreOutcome state) {
            // A missing kind gives an empty map and a missing outcome gives the shared empty
            // statistics, so an absent pair counts 0.
            return statsByKind.getOrDefault(kind, Collections.emptyMap())
                    .getOrDefault(state, EMPTY_STATISTICS)
                    .getCount();
        }

        @Override
        public long count(ContentElementType entryType, CacheClient.StoreSession.StoreOutcome state) {
            return statsByEntryType.getOrDefault(entryType, Collections.emptyMap())
                    .getOrDefault(state, EMPTY_STATISTICS)
                    .getCount();
        }

        @Override
        public long bytes(ContentEntryKind kind, CacheClient.StoreSession.StoreOutcome state) {
            return statsByKind.getOrDefault(kind, Collections.emptyMap())
                    .getOrDefault(state, EMPTY_STATISTICS)
                    .getSum();
        }

        @Override
        public long bytes(ContentElementType entryType, CacheClient.StoreSession.StoreOutcome state) {
            return statsByEntryType.getOrDefault(entryType, Collections.emptyMap())
                    .getOrDefault(state, EMPTY_STATISTICS)
                    .getSum();
        }

        @Override
        public Duration elapsed(ContentEntryKind kind) {
            return durationByKind.getOrDefault(kind, Duration.ZERO);
        }

        @Override
        public Duration elapsed(ContentElementType entryType) {
            return durationByEntryType.getOrDefault(entryType, Duration.ZERO);
        }

        @Override
        public Set<ContentElementType> elementTypes() {
            // Includes the element type of every entry, whatever its outcome, because durations
            // are grouped over all entries.
            return durationByEntryType.keySet();
        }

        @Override
        public Duration elapsed() {
            return duration;
        }
    }

    /**
     * Append-only list that finish reads in full.
     */
    private final List<StoreEntry> entries = new ArrayList<>();

    /**
     * Captured at construction, so the summary's total time spans creation to finish.
     */
    private final Instant startedAt = Instant.now();

    private final ConsoleLogger logger;

    public StoreOperations(ConsoleLogger consoleLogger) {
        logger = consoleLogger;
        consoleLogger.debug("Starting operation: store");
    }

    public CacheClient.StoreSession finish() {
        // Each call recomputes from the current entries, so repeated calls reflect later marks.
        Duration duration = Duration.between(startedAt, Instant.now());
        logger.debugFormatted("Completed %s store operations in %s ms", entries.size(), duration.toMillis());
        // Uses the same nested grouping as summarizeSizes, written inline over StoreEntry: kind,
        // then outcome, then count and byte sum.
        Map<ContentEntryKind, Map<CacheClient.StoreSession.StoreOutcome, LongSummaryStatistics>> statsByKind = entries.stream()
                .collect(Collectors.groupingBy(StoreEntry::getEntryKind, Collectors.groupingBy(StoreEntry::getOutcome, Collectors.summarizingLong(StoreEntry::getBytes))));
        Map<ContentElementType, Map<CacheClient.StoreSession.StoreOutcome, LongSummaryStatistics>> statsByEntryType = entries.stream()
                .collect(Collectors.groupingBy(StoreEntry::getEntryType, Collectors.groupingBy(StoreEntry::getOutcome, Collectors.summarizingLong(StoreEntry::getBytes))));
        // Trust counts include STORED entries only. EXISTING entries never carry a classification.
        return new StoreSummary(statsByKind, sumDurationByKey(entries, StoreEntry::getEntryKind, StoreEntry::getDuration),
                statsByEntryType, sumDurationByKey(entries, StoreEntry::getEntryType, StoreEntry::getDuration), duration,
                countByEntryKind(entries, entry -> entry.getOutcome() == CacheClient.StoreSession.StoreOutcome.STORED,
                        StoreEntry::getEntryKind, StoreEntry::getClassification)
        );
    }

    /**
     * Creates a manifest image entry with no path or content type. It is returned unstarted.
     */
    public StoreEntry startEntry(String cacheKey) {
        return addEntry(ContentElementType.ManifestImageElement.instance(), cacheKey, Optional.empty(), Optional.empty());
    }

    public StoreEntry startEntry(ContentElementType contentElementType, String cacheKey, Path cachePath, ContentRootType contentType) {
        // Optional.of rejects null, so the path and the content type must both be given.
        return addEntry(contentElementType, cacheKey, Optional.of(cachePath), Optional.of(contentType));
    }

    private StoreEntry addEntry(ContentElementType contentElementType, String cacheKey, Optional<Path> cachePath, Optional<ContentRootType> contentType) {
        StoreEntry entry = new StoreEntry(contentElementType, cacheKey, cachePath, contentType, logger);
        entries.add(entry);
        return entry;
    }

}
