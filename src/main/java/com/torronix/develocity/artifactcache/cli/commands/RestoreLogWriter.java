package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.commands.metrics.RestoreMetrics;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.support.Plurals;
import com.torronix.enterprise.java.storage.StorageSize;

import java.time.Duration;

/**
 * Logs the per-feature figures of a restore to the console, in the terms of the metrics file:
 * <pre>
 * Restore metrics (server https://server.example.com):
 * - Artifact cache: 118 entries restored (12.3 MiB, 4.1s serial time), 2 not found, 0 failed
 * - Setup cache: 3 entries restored (80.0 MiB, 2.2s serial time), 0 not found, 0 failed
 * </pre>
 */
class RestoreLogWriter {

    private final ConsoleLogger consoleLogger;

    RestoreLogWriter(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }

    /**
     * Logs nothing when no feature has figures, as happens when the restore stopped before check-in.
     *
     * @param serverUrl the server that named the Edge, null when an Edge or a cache directory was given directly
     */
    void write(RestoreMetrics.Summary metrics, @Nullable String serverUrl) {
        if (metrics.artifactCacheMetrics() == null && metrics.setupCacheMetrics() == null) {
            return;
        }
        consoleLogger.lifecycle(serverUrl == null ? "\nRestore metrics:" : "\nRestore metrics (server %s):".formatted(serverUrl));
        writeFeature("Artifact cache", metrics.artifactCacheMetrics());
        writeFeature("Setup cache", metrics.setupCacheMetrics());
    }

    private void writeFeature(String cacheName, @Nullable RestoreMetrics.CacheMetrics metrics) {
        if (metrics == null) {
            return;
        }
        consoleLogger.lifecycleFormatted(
            "- %s: %s %s restored (%s, %s serial time), %s not found, %s failed",
            cacheName,
            metrics.restoredArtifactsCount(),
            Plurals.format(metrics.restoredArtifactsCount(), "entry", "entries"),
            StorageSize.ofBytes(metrics.restoredArtifactsSizeInBytes()).toDisplayString(),
            DurationFormat.format(Duration.ofMillis(metrics.serialDurationInMillis())),
            metrics.notFoundArtifactsCount(),
            metrics.failedArtifactsCount()
        );
    }
}
