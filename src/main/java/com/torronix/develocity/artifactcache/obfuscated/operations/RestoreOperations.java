/*
 * Records each item of a restore run and summarizes the run at the end. A caller gets a
 * RestoreEntry from startEntry, calls start, then calls one of the mark methods. Each entry keeps
 * its own outcome, size, duration and trust level and logs its result. finish walks all entries in
 * order of creation and builds a RestoreSummary whose grouped maps answer counts, bytes and times
 * per entry kind or element type, along with trust counts and the files that were restored.
 */
package com.torronix.develocity.artifactcache.obfuscated.operations;

import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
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

import org.apache.commons.lang3.StringUtils;

public class RestoreOperations extends OperationStatistics {

    /**
     * An entry's outcome is STARTED from construction. An entry that is never marked is still
     * counted, under STARTED, with 0 bytes and zero duration.
     */
    public static class RestoreEntry {

        private final ConsoleLogger logger;
        private final String cacheKey;
        private final Optional<Path> cachePath;
        private final Optional<ContentRoot> contentRoot;
        private final ContentElementType entryType;
        /**
         * Null until start is called. markRestored throws NullPointerException if start was never
         * called.
         */
        @Nullable
        private volatile Instant startedAt;
        private volatile Optional<TrustLevel> classification = Optional.empty();
        volatile CacheClient.RestoreSession.RestoreOutcome outcome = CacheClient.RestoreSession.RestoreOutcome.STARTED;
        Duration duration = Duration.ZERO;
        long bytes = 0;

        RestoreEntry(
                ContentElementType entryType,
                String cacheKey,
                Optional<Path> cachePath,
                Optional<ContentRoot> contentRoot,
                ConsoleLogger consoleLogger
        ) {
            this.entryType = entryType;
            this.cacheKey = cacheKey;
            this.cachePath = cachePath;
            this.contentRoot = contentRoot;
            this.logger = consoleLogger;
        }

        /**
         * Resets the outcome, so an entry can be started again, and the new timestamp replaces the
         * old one.
         */
        public void start() {
            outcome = CacheClient.RestoreSession.RestoreOutcome.STARTED;
            startedAt = Instant.now();
        }

        public void markRestored(long bytes) {
            markRestored(bytes, Optional.empty());
        }

        /**
         * Only this method sets bytes, duration and classification, so only restored entries add
         * size and time to the summary. The duration runs from start to now.
         */
        public void markRestored(long bytes, Optional<TrustLevel> appliedClassification) {
            outcome = CacheClient.RestoreSession.RestoreOutcome.RESTORED;
            this.bytes = bytes;
            classification = appliedClassification;
            duration = Duration.between(Objects.requireNonNull(startedAt), Instant.now());

            StorageSize size = StorageSize.ofBytes(bytes);
            logger.debugFormatted("Restored %s (key: %s%s%s, %s in %s%s)", kindLabel(), cacheKey, contentRootLog(contentRoot), cachePathLog(cachePath),
                    size, DurationFormat.format(duration), classificationLog(appliedClassification));
        }

        /**
         * Leaves bytes and duration at zero, so the entry counts toward NOT_FOUND without adding
         * size or time.
         */
        public void markNotFound() {
            outcome = CacheClient.RestoreSession.RestoreOutcome.NOT_FOUND;
            logger.debugFormatted("%s not found in cache (key: %s%s%s)", StringUtils.capitalize(kindLabel()), cacheKey, contentRootLog(contentRoot), cachePathLog(cachePath));
        }

        public void markSkipped() {
            outcome = CacheClient.RestoreSession.RestoreOutcome.SKIPPED;
            logger.debugFormatted("Content already exists in target (key: %s%s%s)", cacheKey, contentRootLog(contentRoot), cachePathLog(cachePath));
        }

        /**
         * Gives the same outcome as markFailedInfo but logs through warnFormatted instead of
         * debugFormatted.
         */
        public void markFailed(String reason) {
            outcome = CacheClient.RestoreSession.RestoreOutcome.FAILED;
            logger.warnFormatted("Could not restore %s (key: %s%s%s, reason: %s)", kindLabel(), cacheKey, contentRootLog(contentRoot), cachePathLog(cachePath), reason);
        }

        public void markFailedInfo(String reason) {
            outcome = CacheClient.RestoreSession.RestoreOutcome.FAILED;
            logger.debugFormatted("Could not restore %s (key: %s%s%s, reason: %s)", kindLabel(), cacheKey, contentRootLog(contentRoot), cachePathLog(cachePath), reason);
        }

        /**
         * Marks the entry failed, through the debug-level path, only while it is still STARTED. An
         * entry that already has another outcome keeps it, and nothing is logged.
         */
        public void failIfStarted(String reason) {
            if (this.outcome != CacheClient.RestoreSession.RestoreOutcome.STARTED) {
                return;
            }

            markFailedInfo(reason);
        }

        public void markFailed(String reason, Throwable error) {
            outcome = CacheClient.RestoreSession.RestoreOutcome.FAILED;
            // The message is formatted here because errorWithCause takes a finished string
            // together with the cause.
            logger.errorWithCause("Could not restore %s (key: %s%s%s, reason: %s)".formatted(kindLabel(), cacheKey, contentRootLog(contentRoot), cachePathLog(cachePath), reason), error);
        }

        private Optional<CacheClient.RestoredEntry> restoredFile() {
            // Present only when both a root and a path exist, so entries from startEntry(String)
            // never yield a file. The path is resolved under the root's own path.
            return contentRoot.flatMap(root -> cachePath.map(path -> new CacheClient.RestoredEntry(entryType, root, root.getPath().resolve(path))));
        }

        private CacheClient.RestoreSession.RestoreOutcome getOutcome() {
            return this.outcome;
        }

        private Optional<TrustLevel> getClassification() {
            return this.classification;
        }

        private long getBytes() {
            return this.bytes;
        }

        private Duration getDuration() {
            return this.duration;
        }

        private ContentElementType getEntryType() {
            return entryType;
        }

        private ContentEntryKind getEntryKind() {
            return this.entryType.getStorageKind();
        }

        private String kindLabel() {
            // Any kind other than IMAGE_ENTRY is labelled "content". markNotFound capitalizes the
            // label.
            return getEntryKind() == ContentEntryKind.IMAGE_ENTRY ? "image" : "content";
        }

        private static String cachePathLog(Optional<Path> cachePath) {
            // Each of the three log helpers returns an empty string for an absent value, so that
            // part and its leading comma drop out of the message.
            return cachePath.map(path -> ", path: %s".formatted(path)).orElse("");
        }

        private static String contentRootLog(Optional<ContentRoot> contentRoot) {
            return contentRoot.map(root -> ", type: %s".formatted(root.getType().getDisplayName())).orElse("");
        }

        private static String classificationLog(Optional<TrustLevel> appliedClassification) {
            return appliedClassification.map(classification -> ", classification: %s".formatted(classification)).orElse("");
        }

    }

    /**
     * Read-only view of a finished run. Each lookup falls back to zero, Duration.ZERO or EMPTY
     * when a kind, element type or outcome never occurred.
     */
    public record RestoreSummary(
            @Nullable String manifestName,
            @Nullable String refreshReason,
            Map<ContentEntryKind, Map<CacheClient.RestoreSession.RestoreOutcome, LongSummaryStatistics>> statsByKind,
            Map<ContentEntryKind, Duration> durationByKind,
            Map<ContentElementType, Map<CacheClient.RestoreSession.RestoreOutcome, LongSummaryStatistics>> statsByEntryType,
            Map<ContentElementType, Duration> durationByEntryType,
            Duration duration,
            List<CacheClient.RestoredEntry> restoredFileList,
            Map<ContentEntryKind, CacheClient.ClassificationCounts> countsByKind
    ) implements CacheClient.RestoreSession {

        @Override
        public CacheClient.ClassificationCounts classify(ContentEntryKind kind) {
            // A kind with no classified restored entry gets EMPTY.
            return countsByKind.getOrDefault(kind, CacheClient.ClassificationCounts.EMPTY);
        }

        @Override
        public long totalCount() {
            // Every entry sits in exactly one kind-and-outcome group, so this equals the number of
            // entries, failed and unfinished ones included.
            return statsByKind.values().stream()
                    .flatMap(map -> map.values().stream())
                    .mapToLong(LongSummaryStatistics::getCount)
                    .sum();
        }

        @Override
        public long totalBytes() {
            // Entries that were never marked restored contribute 0 here.
            return statsByKind.values().stream()
                    .flatMap(map -> map.values().stream())
                    .mapToLong(LongSummaryStatistics::getSum)
                    .sum();
        }

        @Override
        public long count(ContentEntryKind kind, CacheClient.RestoreSession.RestoreOutcome state) {
            // This is a two-step lookup: a missing kind yields an empty map and a missing outcome
            // yields the shared empty statistics, so the result is 0.
            return statsByKind.getOrDefault(kind, Collections.emptyMap())
                    .getOrDefault(state, EMPTY_STATISTICS)
                    .getCount();
        }

        @Override
        public long count(ContentElementType entryType, CacheClient.RestoreSession.RestoreOutcome state) {
            return statsByEntryType.getOrDefault(entryType, Collections.emptyMap())
                    .getOrDefault(state, EMPTY_STATISTICS)
                    .getCount();
        }

        @Override
        public long bytes(ContentEntryKind kind, CacheClient.RestoreSession.RestoreOutcome state) {
            return statsByKind.getOrDefault(kind, Collections.emptyMap())
                    .getOrDefault(state, EMPTY_STATISTICS)
                    .getSum();
        }

        @Override
        public long bytes(ContentElementType entryType, CacheClient.RestoreSession.RestoreOutcome state) {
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
            // Every entry adds its element type to this map whatever its outcome, so the set
            // covers all types seen in the run, even types with nothing restored.
            return durationByEntryType.keySet();
        }

        @Override
        public List<CacheClient.RestoredEntry> restoredEntries() {
            return restoredFileList;
        }

        @Override
        public Optional<String> matchedKey() {
            // Empty when finish() was used without a manifest name.
            return Optional.ofNullable(manifestName);
        }

        @Override
        public Optional<String> findRefreshReason() {
            return Optional.ofNullable(refreshReason);
        }

        @Override
        public Duration elapsed() {
            return duration;
        }
    }

    /**
     * Appended to by addEntry and never cleared. finish reads every entry added so far.
     */
    private final List<RestoreEntry> entries = new ArrayList<>();

    /**
     * Taken at construction, so the summary's total time runs from creation to finish.
     */
    private final Instant startedAt = Instant.now();

    private final ConsoleLogger logger;

    public RestoreOperations(ConsoleLogger consoleLogger) {
        logger = consoleLogger;
        consoleLogger.debug("Starting operation: restore");
    }

    public CacheClient.RestoreSession finish(
            @Nullable String usedManifestName,
            @Nullable String refreshReason
    ) {
        // Each call aggregates the entries as they are now, so calling finish again gives a fresh
        // summary that includes later marks.
        Duration duration = Duration.between(startedAt, Instant.now());
        logger.debugFormatted("Completed %s restore operations in %s ms", entries.size(), duration.toMillis());
        // The kind maps and element-type maps are built from the same entries. Trust counts
        // consider only RESTORED entries.
        return new RestoreSummary(
                usedManifestName,
                refreshReason,
                summarizeSizes(entries, RestoreEntry::getEntryKind, RestoreEntry::getOutcome, RestoreEntry::getBytes),
                sumDurationByKey(entries, RestoreEntry::getEntryKind, RestoreEntry::getDuration),
                summarizeSizes(entries, RestoreEntry::getEntryType, RestoreEntry::getOutcome, RestoreEntry::getBytes),
                sumDurationByKey(entries, RestoreEntry::getEntryType, RestoreEntry::getDuration),
                duration,
                restoredFiles(entries),
                countByEntryKind(
                        entries,
                        entry -> entry.getOutcome() == CacheClient.RestoreSession.RestoreOutcome.RESTORED,
                        RestoreEntry::getEntryKind,
                        RestoreEntry::getClassification)
        );
    }

    public CacheClient.RestoreSession finish() {
        return finish(null, null);
    }

    private static List<CacheClient.RestoredEntry> restoredFiles(List<RestoreEntry> operations) {
        // Keeps entry order. Turning the Optional into a stream drops restored entries that have
        // no root or path, and toList returns an unmodifiable list.
        return operations.stream()
                .filter(e -> e.getOutcome() == CacheClient.RestoreSession.RestoreOutcome.RESTORED)
                .flatMap(op -> op.restoredFile().stream()).toList();
    }

    /**
     * Creates a manifest image entry with no path or root. Like every entry it is returned
     * unstarted, so start must be called before markRestored.
     */
    public RestoreEntry startEntry(String cacheKey) {
        return addEntry(ContentElementType.ManifestImageElement.instance(), cacheKey, Optional.empty(), Optional.empty());
    }

    public RestoreEntry startEntry(ContentElementType entryType, String cacheKey, Path cachePath, ContentRoot contentRoot) {
        // Optional.of rejects null, so both path and root are required here.
        return addEntry(entryType, cacheKey, Optional.of(cachePath), Optional.of(contentRoot));
    }

    private RestoreEntry addEntry(ContentElementType entryType, String cacheKey, Optional<Path> cachePath, Optional<ContentRoot> contentRoot) {
        RestoreEntry entry = new RestoreEntry(entryType, cacheKey, cachePath, contentRoot, logger);
        entries.add(entry);
        return entry;
    }

}
