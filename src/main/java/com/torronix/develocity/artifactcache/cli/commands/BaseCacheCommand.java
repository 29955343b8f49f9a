/*
 * Shared base for the cache commands: picocli mixins supply timeout, server, logging and
 * cache-location options, and helper methods turn them into a console logger and a CacheClient.
 * initConsoleLogger configures logging, records and prints the CLI version, and registers a
 * logger. createCache then builds a client either from an edge given directly or from an edge
 * resolved through a Develocity server connection, plus an access key looked up for that server's
 * host. runOrFail and runWithTimeout wrap work so that connection errors end the command with exit
 * code 1 and slow work becomes a timeout error. logRestored and logStored print per-kind entry
 * counts for a finished transfer.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.exception.ConnectionErrors;
import com.torronix.develocity.artifactcache.cli.util.Clocks;
import com.torronix.develocity.artifactcache.cli.util.ConsoleRegistry;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.futures.FailedFutures;
import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;
import com.torronix.develocity.artifactcache.obfuscated.support.Plurals;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.CacheLocator;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.LogOptions;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.ServerOptions;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.validation.ValidationResult;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.server.CacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionFactory;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.events.BuildInfo;
import com.torronix.develocity.artifactcache.obfuscated.events.CommitGuard;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.connection.ConnectionSupplier;
import com.torronix.develocity.artifactcache.obfuscated.connection.EdgeConnector;
import com.torronix.develocity.artifactcache.obfuscated.connection.ResolvedEdge;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.logging.LoggingConfigurer;
import com.torronix.enterprise.cli.AbstractCommand;
import com.torronix.enterprise.cli.ExitException;

import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import picocli.CommandLine;

/**
 * Shared CLI option mixins, timeout handling and connection setup
 * used by the cache commands.
 *
 * <p>Bundles the common option groups and provides helpers for building
 * {@link CacheClient} instances.
 */
abstract class BaseCacheCommand extends AbstractCommand {

    /**
     * Holds timeout and operationTimeout. runWithTimeout and createValidatedOptions read them, and
     * every CacheClient built here receives them.
     */
    @CommandLine.Mixin
    CacheOptions timeouts = new CacheOptions();

    @CommandLine.Mixin
    ServerOptions serverSettings = new ServerOptions();

    /**
     * Reads the inherited environment field while this object is being constructed, so it sees
     * whatever the superclass set before this class's field initializers run.
     */
    @CommandLine.Mixin
    LogOptions logSettings = new LogOptions(environment);

    @CommandLine.Mixin
    CacheLocator cacheSettings = new CacheLocator();

    /**
     * Logging is configured from logSettings before logVersion writes anything. logVersion prints
     * through its own short-lived logger, not the one registered and returned here.
     */
    ConsoleLogger initConsoleLogger() {
        LoggingConfigurer.configure(logSettings);
        logVersion();

        ConsoleLogger consoleLogger = createConsoleLogger();
        ConsoleRegistry.register(consoleLogger);
        return consoleLogger;
    }

    /**
     * Run a given operation in the current thread, catching any {@link ConnectionErrors} and processing them via the provided {@link ExceptionHandler}.
     * The exception (if any) is wrapped in a {@link ExitException} with exit code 1 and re-thrown, so the command
     * fails.
     */
    static <T> T runOrFail(Supplier<T> operation, ExceptionHandler handler) {
        try {
            return operation.get();
        } catch (ConnectionErrors e) {
            // The handler runs before the ExitException is thrown, so it can report details of the
            // error first. Exceptions other than ConnectionErrors pass through unchanged.
            handler.onException(e);
            Throwable cause = e.getCause();
            // The cause is attached only when one exists; otherwise only the message is carried.
            if (cause != null) {
                throw new ExitException(1, e.getMessage(), cause);
            } else {
                throw new ExitException(1, e.getMessage());
            }
        }
    }

    @FunctionalInterface
    interface ExceptionHandler {
        void onException(ConnectionErrors e);
    }

    /**
     * Run a given operation on another thread, applying the specified timeout before giving up.
     */
    <T> T runWithTimeout(Supplier<T> operation, TimeoutHandler timeoutHandler) {
        try {
            // The operation runs on CompletableFuture's default async executor while this thread
            // waits. For example, a timeout of 30 seconds waits 30000 ms. A timed-out get does not
            // cancel the task, which may keep running.
            return CompletableFuture.supplyAsync(operation).get(timeouts.timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            // Throwable is caught because get wraps failures, for example in ExecutionException. A
            // timeout is detected by IoSupport.causedBy. Any other failure is unwrapped by
            // FailedFutures and rethrown unchecked.
            if (IoSupport.causedBy(e, TimeoutException.class)) {
                timeoutHandler.onTimeout();
                // The handler runs first. The error then carries the command name and the
                // configured timeout.
                throw ConnectionErrors.timedOut(command.name(), timeouts.timeout, e);
            } else {
                throw IoSupport.unchecked(FailedFutures.unwrap(e));
            }
        }
    }

    @FunctionalInterface
    interface TimeoutHandler {
        void onTimeout();
    }

    private void logVersion() {
        Optional<String> version = VersionLoader.version();
        Optional<VersionLoader.BuildStamp> buildStamp = VersionLoader.buildStamp();

        // Only the values that VersionLoader found are set on the event; it is committed even when
        // both are absent.
        BuildInfo buildInfo = new BuildInfo();
        version.ifPresent(value -> buildInfo.version = value);
        buildStamp.ifPresent(stamp -> {
            buildInfo.buildNumber = stamp.buildNumber();
            buildInfo.buildId = stamp.buildId();
            buildInfo.timestamp = stamp.timestamp();
            buildInfo.versionTimestamp = stamp.versionTimestamp();
            buildInfo.commitId = stamp.commitId();
        });
        buildInfo.commit();

        // Verbose output adds the git commit id. Any missing value prints as "unknown".
        if (logSettings.verbose) {
            createConsoleLogger().lifecycleFormatted("Develocity Artifact Cache CLI version: %s (git: %s)",
                version.orElse("unknown"),
                buildStamp.map(VersionLoader.BuildStamp::commitId).orElse("unknown")
            );
        } else {
            createConsoleLogger().lifecycleFormatted("Develocity Artifact Cache CLI version: %s", version.orElse("unknown"));
        }
    }

    ValidationResult<CacheOptions> createValidatedOptions() {
        // Validates the timeout options, then chains the server options' validation. The combining
        // lambda is empty because only the combined result matters, not a merged value.
        return timeouts.validate()
            .check(options -> {
                    // The check always returns true, so a timeout shorter than the operation
                    // timeout only warns and never fails validation. For example, --timeout 1m
                    // with --operation-timeout 5m logs the warning but passes.
                    if (options.timeout.compareTo(options.operationTimeout) < 0) {
                        createConsoleLogger().warnFormatted("Likely configuration mistake: --timeout (%s) < --operation-timeout (%s)",
                            DurationFormat.format(options.timeout),
                            DurationFormat.format(options.operationTimeout)
                        );
                    }
                    return true;
                },
                options -> "unused"
            )
            .then(serverSettings.validate(), (options, server) -> {});
    }

    CacheClient createCache(ConsoleLogger consoleLogger) {
        // The clock comes from the command environment, not the system default, and is handed to
        // the client.
        Clock clock = Clocks.clock(environment);
        // Recorded here, once per client and whichever way it connects, since these are the options
        // the client is built with.
        timeouts.commitEvent();

        // With an edge given directly, no server address, access-key registry or entitlement
        // verifier is involved.
        if (serverSettings.edge != null) {
            // -- edge given directly, no Develocity server connection needed
            return CacheClient.create(serverSettings.edge, timeouts, consoleLogger, clock);
        } else {
            // -- Develocity server connection required
            ConnectionFactory dvServerAddress = serverSettings.defaultConnectionFactory();

            // The registry is built from the environment. resolveAccessKey later looks up the
            // server's key in it by host.
            AccessKeyRegistry registry = ConnectionSupplier.create(environment).buildRegistry();

            ResolvedEdge connectionInfo = connect(
                dvServerAddress,
                registry,
                new FeedbackReporter(consoleLogger),
                consoleLogger
            );

            // The access key is resolved only after connect succeeds, because connect fixes the
            // edge endpoint that resolveAccessKey falls back to.
            return CacheClient.create(
                connectionInfo,
                resolveAccessKey(registry, dvServerAddress, connectionInfo.endpoint()),
                timeouts,
                new EntitlementVerifier(),
                consoleLogger,
                clock,
                serverSettings.allowUntrustedServer
            );
        }
    }

    private String resolveAccessKey(AccessKeyRegistry accessKeyRegistry, @Nullable ConnectionFactory dvServerAddress, CacheEndpoint edgeAddress) {
        // When no server address is given, the edge URL is wrapped as a ConnectionFactory, so its
        // host is used for the key lookup.
        return getAccessKey(accessKeyRegistry, Optional.ofNullable(dvServerAddress).orElseGet(() -> ConnectionFactory.of(edgeAddress.url)));
    }

    private ResolvedEdge connect(@Nullable ConnectionFactory dvServerAddress,
                                       AccessKeyRegistry accessKeyRegistry,
                                       FeedbackReporter feedbackReporter,
                                       ConsoleLogger consoleLogger) {
        // An explicit edge address takes priority over discovering the edge through the Develocity
        // server.
        EdgeConnector edgeConnector = new EdgeConnector(accessKeyRegistry, feedbackReporter, serverSettings.allowUntrustedServer);
        CommitGuard guard = new CommitGuard();
        // The guard is started before the attempt, so the finally block can record the outcome
        // whether connecting succeeds or throws.
        guard.begin();

        ResolvedEdge edge = null;
        try {
            ConnectionFactory explicitEdgeAddress = serverSettings.explicitConnectionFactory();
            if (explicitEdgeAddress != null) {
                // Goes to the edge directly, without asking the server where the edge is.
                edge = edgeConnector.directEdge(explicitEdgeAddress);
                consoleLogger.lifecycleFormatted("Connecting to Develocity Edge at %s", explicitEdgeAddress.address());
                return edge;
            } else {
                edge = edgeConnector.connect(dvServerAddress, consoleLogger);
                CacheEndpoint edgeAddress = edge.endpoint();
                consoleLogger.lifecycleFormatted("Connecting to Develocity Edge at %s", edgeAddress.url);
                return edge;
            }
        } finally {
            if (guard.shouldCommit()) {
                // The address is read again because the variable from the try block is out of
                // scope here.
                ConnectionFactory explicitEdgeAddress = serverSettings.explicitConnectionFactory();
                // The server address is recorded as null when none was supplied.
                guard.serverAddress = dvServerAddress != null ? dvServerAddress.address() : null;
                if (explicitEdgeAddress != null) {
                    guard.edgeAddress = explicitEdgeAddress.address();
                } else {
                    // edge is still null if connect threw, so only a resolved edge contributes
                    // an address.
                    guard.edgeAddress = edge != null ? edge.endpoint().urlString() : null;
                }
                guard.commit();
            }
        }
    }

    private String getAccessKey(AccessKeyRegistry accessKeyRegistry, ConnectionFactory dvServerAddress) {
        // The lookup is by host only, so keys are not told apart by port or path. With no key, a
        // picocli ParameterException is thrown, so the failure is reported as a parameter error
        // for this command.
        return accessKeyRegistry.keyFor(dvServerAddress.host())
            .orElseThrow(() -> new CommandLine.ParameterException(new CommandLine(this),
                "No access key found for Develocity server: " + dvServerAddress.host()));
    }

    private ConsoleLogger createConsoleLogger() {
        // Each call builds a new logger that writes to the environment's output with the current
        // verbose flag.
        return new ConsoleLogger(environment.output, logSettings.verbose);
    }

    static void logRestored(ConsoleLogger consoleLogger, CacheClient.RestoreSession result) {
        logResult(consoleLogger, "restored", result);
    }

    static void logStored(ConsoleLogger consoleLogger, CacheClient.StoreSession result) {
        logResult(consoleLogger, "stored", result);
    }

    private static void logResult(ConsoleLogger consoleLogger, String operation, CacheClient.TransferStats result) {
        // Artifact-cache counts are logged before setup-cache counts.
        logCount(consoleLogger, operation, "Artifact cache", result.classify(ContentEntryKind.ARTIFACT_CACHE_ENTRY));
        logCount(consoleLogger, operation, "Setup cache", result.classify(ContentEntryKind.SETUP_CACHE_ENTRY));
    }

    private static void logCount(ConsoleLogger consoleLogger, String operation, String cacheName, CacheClient.ClassificationCounts counts) {
        // A kind with no classified entries prints no line at all.
        if (counts.classified() == 0) {
            return;
        }

        // The three streams are flattened into five format arguments. For example, "Setup cache",
        // "restored", 3 trusted and 4 classified give "Setup cache: restored 3 trusted entries out
        // of 4", with the noun chosen by Plurals.format.
        consoleLogger.infoFormatted(
            "%s: %s %s trusted %s out of %s",
            Stream.of(
                Stream.of(cacheName, operation),
                formatCountWithPlural(counts.trusted(), "entry", "entries"),
                Stream.of(counts.classified())
            )
                .flatMap(s -> s)
                .toArray()
        );
    }

    static Stream<Object> formatCount(long count, String singularNoun) {
        return Stream.of(count, Plurals.format(count, singularNoun));
    }

    static Stream<Object> formatCountWithPlural(long count, String singularNoun, String pluralNoun) {
        // Returns the count and its noun as a stream, so the pair can be spliced into a larger
        // argument list.
        return Stream.of(count, Plurals.format(count, singularNoun, pluralNoun));
    }

}
