/*
 * Holds the picocli options that govern timing, parallelism and the HTTP mode used against the
 * Develocity Edge server. Some settings are derived from others: the wait time falls back to the
 * overall timeout, and concurrency falls back to a processor-based count. `validate` checks that
 * every duration is positive. `commitEvent` copies raw and derived values into a
 * `CacheOptionsEvent`.
 */
package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.HttpVersion;
import com.torronix.develocity.artifactcache.obfuscated.events.CacheOptionsEvent;
import com.torronix.develocity.artifactcache.obfuscated.validation.ValidationResult;

import java.nio.file.Path;
import java.time.Duration;

import picocli.CommandLine.Option;

public class CacheOptions {

    @Option(names = "--timeout", paramLabel = "<duration>", description = "Time to wait for the command to complete, in ISO-8601 format (default: '${DEFAULT-VALUE}')", defaultValue = "PT10M")
    public Duration timeout;

    @Option(names = "--max-wait-time", paramLabel = "<duration>", description = "Max wait time an operation can spent in the operation timeout bulkhead (set to --timeout by default)", hidden = true)
    @Nullable
    public Duration maxWaitTime;

    /**
     * An unset `--max-wait-time` means the whole `--timeout` budget, so one option is enough to
     * bound both.
     */
    public Duration getMaxWaitTime() {
        return maxWaitTime == null
            ? timeout
            : maxWaitTime;
    }

    @Option(names = "--operation-timeout", paramLabel = "<duration>", description = "Time to wait for an individual operation to complete, in ISO-8601 format (default: '${DEFAULT-VALUE}')", defaultValue = "PT60S")
    public Duration operationTimeout;

    @Option(names = "--operation-concurrency", paramLabel = "<number>", description = "The maximum integer number of parallel operations to run (by default, or if set to 0: number of processors * operation-concurrency-factor)", defaultValue = "0")
    public int operationConcurrency;

    @Option(names = "--operation-concurrency-factor", paramLabel = "<number>", description = "A factor to multiply the number of processors with to determine the operation concurrency (default: '${DEFAULT-VALUE}')", defaultValue = "1.0")
    public double operationConcurrencyFactor;

    @Option(names = "--http1-compatibility-mode", hidden=true, description = "If enabled, it doesn't assume HTTP/2 support on the route to the Develocity Edge server.", defaultValue = "false")
    boolean http1CompatibilityMode;

    @Option(names = "--http1-preferred", hidden=true, description = "If enabled, it tries to use HTTP/1 and does not attempt to upgrade.", defaultValue = "false")
    boolean http1Preferred;

    /**
     * Any value of 1 or more is used as given; 0 or a negative value means processors times
     * factor, floored to at least 1. Example: 8 processors with factor 1.0 gives 8, while 4
     * processors with factor 0.1 gives `(int) 0.4` = 0, raised to 1.
     */
    public int effectiveOperationConcurrency() {
        return operationConcurrency > 0
            ? operationConcurrency
            : Math.max(1, (int) (Runtime.getRuntime().availableProcessors() * operationConcurrencyFactor));
    }

    @Option(names = "--edge-response-timeout", hidden = true, description = "Time to wait for a response from the Edge, in ISO-8601 format (default: '${DEFAULT-VALUE}')", defaultValue = "PT60S")
    public Duration edgeResponseTimeout;

    @Option(names = "--use-batched-operations", hidden = true, description = "If enabled, it uses batched operations to reduce the number of requests (default: '${DEFAULT-VALUE}')", defaultValue = "false")
    @Deprecated(forRemoval = true)
    public boolean useBatchedOperations;

    @Option(names = "--max-keys-per-batch-check", paramLabel = "<number>", description = "The maximum integer number of keys to check per batch request when using batched operations (default: '${DEFAULT-VALUE}')", defaultValue = "50000", hidden = true)
    public int maxKeysPerBatchCheck;

    @Option(names = "--debug-dump-image-directory", paramLabel = "<path>", description = "If set, the image of the cache request will be dumped to the given directory (for debugging purposes only)", hidden = true)
    @Nullable
    public Path debugDumpImageDirectory;

    public ValidationResult<CacheOptions> validate() {
        // Each check receives the options and produces its message lazily. The max-wait check goes
        // through `getMaxWaitTime`, so with the option unset it tests the timeout value.
        return ValidationResult.valid(this)
            .check(options -> options.timeout.isPositive(), options -> "--timeout has to be positive but was " + options.timeout)
            .check(options -> options.getMaxWaitTime().isPositive(), options -> "--max-wait-time has to be positive but was " + options.getMaxWaitTime())
            .check(options -> options.operationTimeout.isPositive(), options -> "--operation-timeout has to be positive but was " + options.operationTimeout)
            .check(options -> options.edgeResponseTimeout.isPositive(), options -> "--edge-response-timeout has to be positive but was " + options.edgeResponseTimeout);
    }

    public HttpVersion httpVersion() {
        // `--http1-preferred` takes precedence over `--http1-compatibility-mode`; with both off,
        // HTTP/2 prior knowledge is used.
        return http1Preferred ?  HttpVersion.HTTP1_PREFERRED : http1CompatibilityMode ? HttpVersion.HTTP1_COMPATIBILITY : HttpVersion.HTTP2_PRIOR_KNOWLEDGE;
    }

    public void commitEvent() {
        var event = new CacheOptionsEvent();
        // When `shouldCommit` is false, the method returns before any value is formatted or
        // derived.
        if (!event.shouldCommit()) {
            return;
        }

        event.timeout = timeout.toString();
        // Records the raw option, null when unset, rather than the `timeout` fallback that
        // `getMaxWaitTime` would return.
        event.maxWaitTime = maxWaitTime == null ? null : maxWaitTime.toString();
        event.operationTimeout = operationTimeout.toString();
        event.operationConcurrency = operationConcurrency;
        event.operationConcurrencyFactor = operationConcurrencyFactor;
        // The derived concurrency is recorded next to its inputs, so the value actually used can
        // be read from the event.
        event.effectiveOperationConcurrency = effectiveOperationConcurrency();
        event.httpVersion = httpVersion().name();
        event.edgeResponseTimeout = edgeResponseTimeout.toString();
        event.maxKeysPerBatchCheck = maxKeysPerBatchCheck;
        event.debugDumpImageDirectory = debugDumpImageDirectory == null ? null : debugDumpImageDirectory.toString();
        event.commit();
    }
}
