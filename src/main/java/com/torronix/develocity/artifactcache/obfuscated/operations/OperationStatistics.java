/*
 * Generic collectors that fold per-operation records into grouped summaries. Callers pass accessor
 * functions, so restore and store tracking share the grouping logic. A group exists only for a key
 * that at least one record maps to, which is why summary lookups need defaults.
 */
package com.torronix.develocity.artifactcache.obfuscated.operations;

import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.definitions.TrustLevel;

import java.time.Duration;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

class OperationStatistics {

    /**
     * Fallback for absent groups, reporting count 0 and sum 0. It is one shared mutable instance,
     * so callers only read from it.
     */
    static final LongSummaryStatistics EMPTY_STATISTICS = new LongSummaryStatistics();

    // Per entry kind: how many successful, classified operations were trusted, and how many were classified at all.
    static <T> Map<ContentEntryKind, CacheClient.ClassificationCounts> countByEntryKind(
            List<T> operations,
            Predicate<T> succeeded,
            Function<T, ContentEntryKind> entryKind,
            Function<T, Optional<TrustLevel>> appliedClassification
    ) {
        // Unclassified operations are dropped first, so the second count covers classified
        // successes only, and teeing feeds each group to both counters. Example: two restored
        // images, one TRUSTED and one with another level, plus one with no classification, give
        // image -> (1, 2).
        return operations.stream()
                .filter(succeeded.and(o -> appliedClassification.apply(o).isPresent()))
                .collect(Collectors.groupingBy(entryKind, Collectors.teeing(
                        Collectors.filtering(o -> appliedClassification.apply(o).filter(TrustLevel.TRUSTED::equals).isPresent(), Collectors.counting()),
                        Collectors.counting(),
                        CacheClient.ClassificationCounts::new)));
    }

    static <K, T> Map<K, Duration> sumDurationByKey(List<T> operations,
                                                            Function<T, K> keyMapper,
                                                            Function<T, Duration> operationDuration) {
        // Sums from Duration.ZERO per key. For example, 2 s and 500 ms under one key give 2.5 s.
        return operations.stream()
                .collect(Collectors.groupingBy(keyMapper, Collectors.reducing(Duration.ZERO, operationDuration, Duration::plus)));
    }

    protected <K> Map<K, Map<CacheClient.RestoreSession.RestoreOutcome, LongSummaryStatistics>> summarizeSizes(
            List<RestoreOperations.RestoreEntry> input,
            Function<RestoreOperations.RestoreEntry, K> keyMapper,
            Function<RestoreOperations.RestoreEntry, CacheClient.RestoreSession.RestoreOutcome> stateMapper,
            ToLongFunction<RestoreOperations.RestoreEntry> sizeMapper
    ) {
        // Groups by key, then by outcome, and each leaf holds the count and byte total of that
        // pair.
        return input.stream().collect(Collectors.groupingBy(keyMapper, Collectors.groupingBy(stateMapper, Collectors.summarizingLong(sizeMapper))));
    }

}
