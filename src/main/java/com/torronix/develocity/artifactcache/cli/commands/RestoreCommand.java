/*
 * Runs the restore command in a fixed order: it validates options, builds the refresh policy,
 * restore targets and image names, then under a timeout connects to the cache, negotiates features
 * and either looks up an image for a dry run or opens a restore session. After a real restore, it
 * cleans up partial npm and pip restores, runs per-tool steps on the restored directories, writes
 * record and metrics files, logs summaries and fills event fields. On failure it writes error
 * metrics instead, with an empty context. One RestoreEvent begun in run is passed through every
 * step, and each write to it is guarded by shouldCommit.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.commands.metrics.RestoreMetrics;
import com.torronix.develocity.artifactcache.cli.util.Clocks;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.gradle.projectregistry.BuildLogicRegistry;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.LookupResult;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.RestoreSession;
import com.torronix.develocity.artifactcache.obfuscated.archive.RefreshPolicy;
import com.torronix.develocity.artifactcache.obfuscated.archive.RestoreTarget;
import com.torronix.develocity.artifactcache.obfuscated.archive.RestoreTargets;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.AutodetectOptions;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.CacheLocator.DetectedCaches;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.RestoreOptions;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.ImageNames.ImageNameFormatter;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.PlatformKeys;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.NpmContent;
import com.torronix.develocity.artifactcache.obfuscated.connection.ResolvedEdge;
import com.torronix.develocity.artifactcache.obfuscated.events.EventRecorder;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmPartialRestoreIndexCleanup;
import com.torronix.develocity.artifactcache.obfuscated.events.PipPartialRestoreCleanup;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.Spans;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.operations.RestoreOperations;
import com.torronix.develocity.artifactcache.obfuscated.manifest.Manifest;
import com.torronix.develocity.artifactcache.obfuscated.maven.CheckInResult;
import com.torronix.develocity.artifactcache.obfuscated.npm.NpmCacheFixer;
import com.torronix.develocity.artifactcache.obfuscated.pip.PipJournalTrigger;
import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;
import com.torronix.develocity.artifactcache.obfuscated.support.Plurals;
import com.torronix.enterprise.cli.CliErrors;
import com.torronix.enterprise.java.storage.StorageSize;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine;

import static com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType.GRADLE_USER_HOME;
import static com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType.MAVEN_M2;
import static com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType.NPM_CACHE;
import static com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType.PIP_CACHE;
import static com.torronix.develocity.artifactcache.obfuscated.definitions.NpmContent.NPM_CONTENT_V2;
import static com.torronix.develocity.artifactcache.obfuscated.definitions.PipContent.PIP_HTTP;
import static com.torronix.develocity.artifactcache.obfuscated.definitions.PipContent.PIP_HTTP_V2;
import static com.torronix.develocity.artifactcache.obfuscated.definitions.PipContent.PIP_WHEELS;

/**
 * Implements the {@code restore} command, which restores content from the Artifact and Setup cache.
 */
@CommandLine.Command(
    name = "restore",
    description = "Restores content from the Artifact and Setup cache"
)
public class RestoreCommand extends BaseCacheCommand {

    /**
     * Built from environment variables and system properties, and shared by restoreOptions and by
     * ImageNames.of in configure. It must stay declared above restoreOptions, because instance
     * field initializers run in textual order and restoreOptions would otherwise receive null.
     */
    private final AutodetectOptions autodetectOptions = new AutodetectOptions(
        environment.environmentVariables,
        environment.systemProperties,
        true);

    /**
     * As a picocli mixin, the options declared on RestoreOptions become options of this command,
     * and parsed values land in this instance.
     */
    @CommandLine.Mixin
    RestoreOptions restoreOptions = new RestoreOptions(environment
                                                     .fileSystem, autodetectOptions);

    /**
     * Wraps execute so that the event begun here is committed in the finally block even when
     * execute throws, for example through a validation failure.
     */
    @Override
    protected void run() {
        // The recorder is started before the event is created, with a restore-specific event file
        // name and the enabled flag taken from the log settings.
        EventRecorder.start(logSettings.eventFile("develocity-artifact-cache-cli-restore"), logSettings.eventsEnabled);
        RestoreEvent event = new RestoreEvent();
        try {
            event.begin();
            execute(event);
        } finally {
            // Commit happens only when the event reports it should be committed, the same guard
            // every field write in this class uses.
            if (event.shouldCommit()) {
                event.commit();
            }
        }
    }

    /**
     * Validation, configuration, the timed cache work and then exactly one of the success or error
     * reports run in that order, sharing the config record and the two holders declared below.
     */
    private void execute(RestoreEvent event) {
        // Restore options, timeouts and server settings are checked before a logger exists or any
        // connection is made, so bad input stops the command early.
        restoreOptions.validate();

        timeouts.validate();
        serverSettings.validate();

        ConsoleLogger consoleLogger = initConsoleLogger();
        // Configuration runs inside a trace span and yields the refresh policy, targets and image
        // names that both the success and the error callbacks read later.
        RestoreRecord
            config =
            Spans.trace("RestoreCommand.configure", () -> configure(consoleLogger));

        consoleLogger.debug(config.imageNames.toString());

        // Lambdas can only capture effectively final locals, so these holders carry values out of
        // the timed block. The features holder stays null if the failure happens before
        // negotiation, which is why reportError takes it as nullable.
        AtomicReference<Optional<ResolvedEdge>> edgeLocation = new AtomicReference<>(Optional.empty());
        AtomicReference<CacheFeatures> configuredCacheFeatures = new AtomicReference<>();
        // runWithTimeout gets the restore work plus a callback that flags the event as
        // interrupted; runOrFail gets an error handler that receives the stop error. Only a
        // present result reaches reportRestore, and a dry run yields an empty Optional, so it
        // carries no session into the success report.
        runOrFail(() -> runWithTimeout(() -> {
            CacheClient
                cacheClient =
                Spans.trace(
                    "RestoreCommand.getContentCache",
                    () -> createCache(consoleLogger));
            // The edge is saved right after the client is created, so the success report can
            // include it in the record and metrics files.
            edgeLocation.set(cacheClient.edge());

            // Feature negotiation uses the check-in request built from the restore options, and it
            // must finish before restoreAll, which passes the features to the session.
            configuredCacheFeatures.set(Spans.trace(
                "RestoreCommand.checkIn",
                () -> cacheClient.negotiateFeatures(restoreOptions.checkInRequest())));

            return Spans.trace(
                "RestoreCommand.restore",
                () -> restoreAll(
                    cacheClient,
                    config.imageNames,
                    config.restoreTargets,
                    config.refreshPolicy,
                    configuredCacheFeatures.get(),
                    event,
                    consoleLogger));
        }, () -> {
            // Only a committable event gets the interrupted flag; the error callback below may
            // still run.
            if (event.shouldCommit()) {
                event.interrupted = true;
            }
        }), (stopError) -> Spans.trace("RestoreCommand.errorMetrics", () -> {
            // The failure title becomes the event's failure field, and reportError receives the
            // same title.
            if (event.shouldCommit()) {
                event.failure = stopError.title();
            }
            // The error report uses the configuration built before the timed block, plus whatever
            // features were negotiated; these may be null.
            reportError(
                stopError.title(),
                config.restoreTargets,
                config.imageNames,
                configuredCacheFeatures.get(),
                event,
                consoleLogger);
        })).ifPresent(result ->
                          Spans.trace("RestoreCommand.successMetrics", () -> {
                              // The session result is combined with the edge captured inside the
                              // timed block and the negotiated features to produce files, logs and
                              // event fields.
                              reportRestore(
                                  result,
                                  edgeLocation.get(),
                                  config.restoreTargets,
                                  config.imageNames,
                                  configuredCacheFeatures.get(),
                                  event,
                                  consoleLogger);
                          })
        );
    }

    /**
     * Options are validated first. The refresh policy is then built from the five refresh options
     * and the environment's clock, the targets from cache detection, and the image names from the
     * image option together with the autodetect settings.
     */
    private RestoreRecord configure(ConsoleLogger consoleLogger) {
        validateOptions();
        RefreshPolicy
            refreshPolicy =
            RefreshPolicy
                .create(
                    restoreOptions.refresh,
                    restoreOptions.refreshInterval,
                    restoreOptions.refreshSchedule,
                    restoreOptions.refreshTime,
                    restoreOptions.refreshTimeZone,
                    Clocks.clock(environment));
        RestoreTargets restoreTargets = createTargets(consoleLogger);
        ImageNames
            images =
            ImageNames
                .of(
                    restoreOptions.images,
                    autodetectOptions);
        return new RestoreRecord(refreshPolicy, restoreTargets, images);
    }

    /**
     * Restore arguments are chained onto the base command's validation. The per-option consumer
     * does nothing, so this step only checks, and the first reported violation ends the command
     * through CliErrors.fail with its message.
     */
    private void validateOptions() {
        super.createValidatedOptions()
            .then(restoreOptions.arguments(), (option, value) -> {})
            .ifInvalid(violation -> CliErrors.fail(violation.message()));
    }

    /**
     * Picks between a lookup-only dry run, which returns empty, and a real restore session wrapped
     * in an Optional.
     */
    private Optional<RestoreSession> restoreAll(
        CacheClient contentCache,
        ImageNames imageNames,
        RestoreTargets restoreTargets,
        RefreshPolicy refreshPolicy,
        CacheFeatures configuredCacheFeatures,
        RestoreEvent event,
        ConsoleLogger consoleLogger) {

        if (restoreOptions.dryRun) {
            dryRunRestore(contentCache, imageNames, restoreTargets, refreshPolicy, consoleLogger, event);
            return Optional.empty();
        } else {
            return Optional.of(restoreSession(
                contentCache,
                imageNames,
                restoreTargets,
                configuredCacheFeatures,
                refreshPolicy));
        }
    }

    /**
     * Candidates are resolved to their final names and passed to the client as a list in the order
     * candidates() gives them, along with the targets, refresh policy and negotiated features.
     */
    private static RestoreSession restoreSession(
        CacheClient contentCache,
        ImageNames imageNames,
        RestoreTargets targets,
        CacheFeatures configuredCacheFeatures,
        RefreshPolicy refreshPolicy) {

        return contentCache.openRestore(
            imageNames
                .candidates()
                .stream()
                .map(ImageNameFormatter::resolved)
                .toList(),
            targets,
            refreshPolicy,
            configuredCacheFeatures);
    }

    /**
     * Finds the first matching manifest without downloading anything, then prints whether a
     * refresh is needed and how many artifacts the image holds, how many must be downloaded and
     * how many are already present, and records the image names on the event.
     */
    private static void dryRunRestore(
        CacheClient contentCache,
        ImageNames imageNames,
        RestoreTargets restoreTargets,
        RefreshPolicy refreshPolicy,
        ConsoleLogger consoleLogger,
        RestoreEvent event) {

        // The operations object is built on the console logger and handed to lookup.
        RestoreOperations operations = new RestoreOperations(consoleLogger);
        Optional<LookupResult>
            result =
            contentCache.lookup(
                imageNames
                    .candidates()
                    .stream()
                    .map(ImageNameFormatter::resolved)
                    .toList(), operations);

        // With a manifest found, its matched key is the resolved image name used for the present
        // count, the warning text and the raw name lookup.
        if (result.isPresent()) {
            LookupResult lookupResult = result.get();
            Manifest manifest = lookupResult.entry();
            String usedImageName = lookupResult.matchedKey();

            String refresh;
            // An explicit refresh request takes precedence over any per-entry reasons.
            if (refreshPolicy.explicitlyRequested()) {
                refresh = "true (Cache explicitly requested to be refreshed)";
            } else {
                // Per-entry reasons are joined with "; ", so reasons "a: stale" and "b: expired"
                // print as "true (a: stale; b: expired)".
                List<String> reasons = describeRefresh(refreshPolicy, manifest);
                if (reasons.isEmpty()) {
                    refresh = "false";
                } else {
                    refresh = "true (%s)".formatted(String.join("; ", reasons));
                }
            }
            // Counts entries across every group of both cache and workspace entries. For example,
            // cache groups of 3 and 2 plus a workspace group of 4 give 9.
            int
                artifactCount =
                Stream.<Map<? extends ContentElementType, Manifest.Group>>concat(manifest
                    .cacheEntries()
                    .values()
                    .stream(), manifest.workspaceEntries().values().stream())
                    .flatMap(byContentType -> byContentType.values().stream())
                    .mapToInt(group -> group.entries().size())
                    .sum();
            // The download count printed below is the total minus this present count, so with 9
            // artifacts and 5 present it shows 4 to download.
            int present = countPresent(manifest, restoreTargets, usedImageName, consoleLogger) + countPresentInWorkspaces(manifest);

            consoleLogger.lifecycleFormatted(
                "\nRestore dry-run completed:\n- cache refresh required: %s\n- artifacts in image: %s\n- artifacts to download: %s\n- artifacts present: %s"
                    .stripIndent(),
                refresh,
                artifactCount,
                (artifactCount - present),
                present
            );

            // Maps the matched resolved name back to the raw name it came from, or null when no
            // candidate resolves to it.
            String
                rawImageName =
                imageNames
                    .candidates()
                    .stream()
                    .filter(n -> n.resolved().equals(usedImageName))
                    .map(ImageNameFormatter::raw)
                    .findFirst()
                    .orElse(null);
            markImage(event, imageNames, rawImageName, usedImageName);
        } else {
            // With no match, both image names on the event are set to null.
            consoleLogger.lifecycle("Restore dry-run completed with no image found for images: " + imageNames);
            markImage(event, imageNames, null, null);
        }
    }

    /**
     * Only content types flagged as manifests are checked. Each one whose metadata gives the
     * policy a reason adds "name: reason", and an empty list means no refresh is needed.
     */
    private static List<String> describeRefresh(RefreshPolicy refreshPolicy, Manifest manifest) {
        return manifest
            .cacheEntries()
            .values()
            .stream()
            .flatMap(byContentType -> byContentType.entrySet().stream())
            .filter(entry -> entry.getKey().isManifest())
            .flatMap(entry -> refreshPolicy.reasonFor(entry.getValue().metadata()).map(reason -> entry
                .getKey()
                .getName() + ": " + reason).stream())
            .toList();
    }

    /**
     * Metrics and context are derived from the session first. The npm and pip cleanups then run
     * before the per-tool steps, and the present-target set is taken before those steps touch the
     * restored directories.
     */
    private void reportRestore(
        RestoreSession result,
        Optional<ResolvedEdge> edgeLocation,
        RestoreTargets restoreTargets,
        ImageNames imageNames,
        CacheFeatures configuredCacheFeatures,
        RestoreEvent event,
        ConsoleLogger consoleLogger) {
        RestoreMetrics.Summary
            metrics =
            RestoreMetrics.Summary.cacheMetricsForSuccess(
                result,
                configuredCacheFeatures,
                environment.environmentVariables);
        // The matched key and refresh reason come from the session, and the CLI version from the
        // version loader.
        RestoreContext
            restoreInfo =
            new RestoreContext(
                VersionLoader.version(),
                edgeLocation,
                imageNames,
                result.matchedKey(),
                result.findRefreshReason());

        // Because the npm cleanup runs before prepareTargets, the npm cache fixer sees the cache
        // after the index directory has been removed.
        handlePartialNpmRestore(result, restoreTargets, consoleLogger);
        handlePartialPipRestore(result, consoleLogger);

        Collection<RestoreTarget> presentTargets = presentTargets(restoreTargets);
        prepareTargets(consoleLogger, restoreTargets, configuredCacheFeatures);
        writeRestoreRecords(consoleLogger, result, edgeLocation, restoreTargets);
        writeMetricsFiles(consoleLogger, metrics, restoreInfo, presentTargets);
        logSummary(consoleLogger, metrics);
        logCompleted(consoleLogger, metrics);
        logRestored(consoleLogger, result);
        recordEvents(imageNames, metrics, event);
    }

    /**
     * Each record is stamped with the current instant from the environment's clock, which is the
     * same clock source the refresh policy uses.
     */
    private void writeRestoreRecords(
        ConsoleLogger consoleLogger,
        RestoreSession result,
        Optional<ResolvedEdge> edgeLocation,
        RestoreTargets restoreTargets) {
        RestoreRecordWriter
            writer =
            new RestoreRecordWriter(consoleLogger);
        writer.writeRestoreRecords(result, edgeLocation, restoreTargets, Clocks
            .clock(environment)
            .instant());
    }

    /**
     * Runs the tool-specific post-restore steps for the Maven, npm and pip targets, and creates the Gradle build logic
     * registry marker when that cache feature is enabled.
     */
    private static void prepareTargets(
        ConsoleLogger consoleLogger,
        RestoreTargets restoreTargets,
        CacheFeatures configuredCacheFeatures) {
        // Each tool step runs only when a target of that kind was configured, and it receives that
        // target's root path.
        restoreTargets.find(MAVEN_M2).ifPresent(t -> CheckInResult.apply(t
            .contentRoot()
            .path(), consoleLogger));

        restoreTargets.find(NPM_CACHE).ifPresent(t -> NpmCacheFixer.apply(t
            .contentRoot()
            .path(), consoleLogger));

        restoreTargets.find(PIP_CACHE).ifPresent(t -> PipJournalTrigger.createTrigger(t
            .contentRoot()
            .path(), consoleLogger));

        // The marker is created only when the negotiated features enable the registry and a Gradle
        // user home target exists. An IOException becomes a warning, so the restore still
        // completes.
        if (configuredCacheFeatures.buildLogicRegistryEnabled()) {
            restoreTargets.find(GRADLE_USER_HOME).ifPresent(t -> {
                try {
                    BuildLogicRegistry.enable(t.contentRoot().path());
                    consoleLogger.infoFormatted("Created build logic registry marker for Gradle: %s", t
                        .contentRoot()
                        .path()
                        .resolve(
                            ".develocity/artifact-cache/.enable-build-logic-registry"));
                } catch (IOException e) {
                    consoleLogger.warnFormatted(
                        "Failed to create build logic registry marker for Gradle: %s",
                        e.getMessage());
                }
            });
        }
    }

    /**
     * Adds up npm content-v2 entries that were not found or that failed. When the sum is above
     * zero, it deletes the npm index directory under the npm cache target, and the log message
     * links the deletion to the incomplete content restore.
     */
    private static void handlePartialNpmRestore(
        RestoreSession result,
        RestoreTargets restoreTargets,
        ConsoleLogger consoleLogger) {
        long
            notFound =
            result.count(
                NPM_CONTENT_V2,
                RestoreSession.RestoreOutcome.NOT_FOUND);
        long
            failed =
            result.count(
                NPM_CONTENT_V2,
                RestoreSession.RestoreOutcome.FAILED);
        // For example, 2 not found plus 1 failed gives 3, which is logged as "3 entries were"; a
        // count of 1 uses "entry was".
        long notRestored = notFound + failed;

        if (notRestored == 0) {
            return;
        }

        restoreTargets.find(NPM_CACHE).ifPresent(t -> {
            Path
                path =
                t.contentRoot().path().resolve(NpmContent.NPM_INDEX_V5.getPathPrefix());

            // The cleanup event is begun before the deletion and committed in the finally block,
            // and it carries both counts and any error message.
            NpmPartialRestoreIndexCleanup cleanupEvent = new NpmPartialRestoreIndexCleanup();
            cleanupEvent.notFoundContentEntries = notFound;
            cleanupEvent.failedContentEntries = failed;
            cleanupEvent.begin();
            try {
                deleteDirectory(path);
                consoleLogger.warnFormatted(
                    "Deleted npm index cache directory '%s' because %s npm content-v2 %s not restored fully (%s not found, %s failed)",
                    path,
                    notRestored,
                    Plurals.format(notRestored, "entry was", "entries were"),
                    notFound,
                    failed);
            } catch (IOException | UncheckedIOException e) {
                // Each per-file deletion runs inside a stream lambda, which cannot throw a checked
                // exception, so a failure may arrive unchecked; both kinds are caught here.
                cleanupEvent.errorMessage = e.getMessage();
                consoleLogger.warnFormatted(
                    "Failed to delete npm index cache directory '%s': %s",
                    path,
                    e.getMessage());
            } finally {
                if (cleanupEvent.shouldCommit()) {
                    cleanupEvent.commit();
                }
            }
        });
    }

    /**
     * Adds up not-found and failed counts across the pip content kinds. If any are above zero, it
     * commits a cleanup event and logs at info level; no files are deleted.
     */
    private static void handlePartialPipRestore(
        RestoreSession result,
        ConsoleLogger consoleLogger) {
        long notFound = sumPipCounts(result, RestoreSession.RestoreOutcome.NOT_FOUND);
        long failed = sumPipCounts(result, RestoreSession.RestoreOutcome.FAILED);

        if (notFound + failed == 0) {
            return;
        }

        PipPartialRestoreCleanup cleanupEvent = new PipPartialRestoreCleanup();
        cleanupEvent.notFoundCount = notFound;
        cleanupEvent.failedCount = failed;

        if (cleanupEvent.shouldCommit()) {
            cleanupEvent.commit();
        }

        consoleLogger.infoFormatted(
            "pip cache was partially restored (%s not found, %s failed); pip will re-fetch or rebuild the missing entries.",
            notFound,
            failed);
    }

    /**
     * Adds the counts for one outcome across the three pip content kinds; for example, 1, 0 and 2
     * give 3.
     */
    private static long sumPipCounts(RestoreSession result, RestoreSession.RestoreOutcome status) {
        return result.count(PIP_HTTP_V2, status)
               + result.count(PIP_HTTP, status)
               + result.count(PIP_WHEELS, status);
    }

    /**
     * A missing directory is a no-op. Reverse ordering places each child path after its parent in
     * descending order, so files and subdirectories are deleted before the directories that hold
     * them.
     */
    private static void deleteDirectory(Path directory) throws IOException {
        if (Files.notExists(directory)) {
            return;
        }

        // try-with-resources closes the walk stream, which holds open directory handles.
        try (Stream<Path> walk = Files.walk(directory)) {
            walk
                .sorted(Comparator.reverseOrder())
                .forEach(path -> IoSupport.runUnchecked(() -> Files.deleteIfExists(path)));
        }
    }

    /**
     * Builds error metrics from the stop title and any negotiated features. The context has no
     * edge, image name or refresh reason, and every configured target is passed without the
     * presence filter. No record files, cleanups or per-tool steps run.
     */
    private void reportError(
        String stopExceptionTitle,
        RestoreTargets restoreTargets,
        ImageNames imageNames,
        @Nullable CacheFeatures configuredCacheFeatures,
        RestoreEvent event,
        ConsoleLogger consoleLogger) {
        RestoreMetrics.Summary
            metrics =
            RestoreMetrics.Summary.cacheMetricsForError(stopExceptionTitle, configuredCacheFeatures);

        writeErrorMetricsFiles(consoleLogger, stopExceptionTitle, configuredCacheFeatures, new RestoreContext(
            VersionLoader.version(),
            Optional.empty(),
            imageNames,
            Optional.empty(),
            Optional.empty()), restoreTargets.byKind().values());
        logSummary(consoleLogger, metrics);
        logCompleted(consoleLogger, metrics);
        recordEvents(imageNames, metrics, event);
    }

    // Keeps only targets whose ecosystem already has a directory on disk; if none has one, all targets are kept.
    private static Collection<RestoreTarget> presentTargets(RestoreTargets restoreTargets) {
        // A target is kept when any target with the same tool name has a directory, so a target
        // whose own root is missing still survives if another target of its tool exists.
        Collection<RestoreTarget> targets = restoreTargets.byKind().values();
        Set<?>
            existingCaches =
            targets
                .stream()
                .filter(t -> Files.isDirectory(t
                    .contentRoot()
                    .path()))
                .map(t -> t
                    .contentRoot()
                    .type()
                    .getToolName())
                .collect(Collectors.toUnmodifiableSet());
        if (existingCaches.isEmpty()) {
            return targets;
        } else {
            return targets
                .stream()
                .filter(target -> existingCaches.contains(target
                    .contentRoot()
                    .type()
                    .getToolName()))
                .toList();
        }
    }

    /**
     * Hands the success metrics, the context and the filtered targets to the metrics writer.
     */
    private static void writeMetricsFiles(
        ConsoleLogger consoleLogger,
        RestoreMetrics.Summary metrics,
        RestoreContext context,
        Collection<RestoreTarget> targets) {
        RestoreMetricsWriter writer = new RestoreMetricsWriter(consoleLogger);
        writer.writeRestoreMetrics(metrics, context, targets);
    }

    /**
     * Hands the failure title, the possibly null features, the empty context and all targets to
     * the error writer.
     */
    private static void writeErrorMetricsFiles(
        ConsoleLogger consoleLogger,
        String stopExceptionTitle,
        @Nullable CacheFeatures configuredCacheFeatures,
        RestoreContext restoreInfo,
        Collection<RestoreTarget> targets) {
        RestoreMetricsWriter writer = new RestoreMetricsWriter(consoleLogger);
        writer.writeRestoreError(
            stopExceptionTitle,
            configuredCacheFeatures,
            restoreInfo,
            targets);
    }

    /**
     * The summary writer also receives the configured server URL along with the metrics.
     */
    private void logSummary(ConsoleLogger consoleLogger, RestoreMetrics.Summary metrics) {
        RestoreLogWriter
            writer =
            new RestoreLogWriter(consoleLogger);
        writer.write(metrics, serverSettings.url);
    }

    /**
     * Prints counts for operations, images and entries. The duration is floored at 1 ms before
     * conversion to seconds, so 0 ms prints "0.0s" and 2345 ms prints "2.3s".
     */
    private static void logCompleted(ConsoleLogger consoleLogger, RestoreMetrics.Summary metrics) {
        StorageSize restoredContentSize = StorageSize.ofBytes(metrics.restoredArtifactSizeInBytes());
        double duration = Math.max(metrics.wallClockDurationInMillis(), 1L) / 1000d;

        // The flattened argument array must line up with the 24 placeholders in order. Each count
        // helper fills a "%s %s" pair, and a warning suffix appears only when the matching failed
        // count is above zero.
        consoleLogger.lifecycleFormatted(
            "\nRestore completed with %s cache %s in %.1fs (%s downloaded):\n" +
                "- %s %s tried to be restored from the cache:\n" +
                "  - %s %s successfully restored\n" +
                "  - %s %s not found\n" +
                "  - %s %s failed to be restored%s\n" +
                "- %s cache %s tried to be restored from the cache:\n" +
                "  - %s %s successfully restored\n" +
                "  - %s %s not found\n" +
                "  - %s %s skipped\n" +
                "  - %s %s failed to be restored%s",
            Stream
                .of(
                    formatCount(metrics.operationsCount(), "operation"),
                    Stream
                        .of(duration, restoredContentSize),
                    formatCountWithPlural(metrics.imagesCount(), "image was", "images were"),
                    formatCountWithPlural(metrics.restoredImagesCount(), "image was", "images were"),
                    formatCountWithPlural(metrics.notFoundImagesCount(), "image was", "images were"),
                    formatCount(metrics.failedImagesCount(), "image"),
                    Stream.of(metrics.failedImagesCount() > 0 ? " ⚠️" : ""),
                    formatCountWithPlural(metrics.artifactsCount(), "entry was", "entries were"),
                    formatCountWithPlural(metrics.restoredArtifactsCount(), "entry was", "entries were"),
                    formatCountWithPlural(metrics.notFoundArtifactsCount(), "entry was", "entries were"),
                    formatCountWithPlural(metrics.skippedArtifactsCount(), "entry was", "entries were"),
                    formatCountWithPlural(metrics.failedArtifactsCount(), "entry", "entries"),
                    Stream.of(metrics.failedArtifactsCount() > 0 ? " ⚠️" : ""))
                .flatMap(s -> s)
                .toArray(length -> new Object[length]));
    }

    /**
     * Copies the counts and image names onto a committable event and marks it as not a dry run.
     * The metrics events commit step runs whether or not the restore event is committable.
     */
    private static void recordEvents(
        ImageNames imageNames,
        RestoreMetrics.Summary metrics,
        RestoreEvent event) {
        if (event.shouldCommit()) {
            event.restoredArtifactsCount = metrics.restoredArtifactsCount();
            event.restoredArtifactSizeInBytes = metrics.restoredArtifactSizeInBytes();
            event.notFoundArtifactsCount = metrics.notFoundArtifactsCount();
            event.failedArtifactsCount = metrics.failedArtifactsCount();
            event.dryRun = false;
            event.primaryImageName = imageNames.primary();
            event.fallbackImageNames = imageNames.fallbacks();
            event.autodetectedImageNames = imageNames.autodetected();
            event.usedImageName = metrics.usedImageName();
        }
        metrics.maybeCommitMetricsEvents();
    }

    /**
     * Detects cache locations, then turns options and detections into content roots.
     */
    private RestoreTargets createTargets(ConsoleLogger consoleLogger) {
        DetectedCaches
            detectedCaches =
            cacheSettings.detect(environment, consoleLogger);
        // For each kind, an explicit option wins over the detected location. Kinds with neither
        // are dropped, and the rest keep the order of the root types.
        List<ContentRoot>
            roots =
            restoreOptions.cacheDirectories.roots(detectedCaches, () -> PlatformKeys.platformKey(
                environment.systemProperties,
                consoleLogger));

        return new RestoreTargets(roots, consoleLogger);
    }

    /**
     * Dry-run counterpart of recordEvents. It sets dryRun and both the raw and resolved used
     * names, which are null when no image was found.
     */
    private static void markImage(
        RestoreEvent event,
        ImageNames images,
        @Nullable String rawUsedImageName,
        @Nullable String usedImageName) {

        if (event.shouldCommit()) {
            event.dryRun = true;
            event.primaryImageName = images.primary();
            event.fallbackImageNames = images.fallbacks();
            event.autodetectedImageNames = images.autodetected();
            event.rawUsedImageName = rawUsedImageName;
            event.usedImageName = usedImageName;
        }
    }

    /**
     * For each root type in the manifest's cache entries, flattens its groups and counts the
     * entries whose paths fall inside the matching restore target.
     */
    private static int countPresent(
        Manifest manifest,
        RestoreTargets restoreTargets,
        String manifestName,
        ConsoleLogger consoleLogger) {
        return manifest
            .cacheEntries()
            .entrySet()
            .stream()
            .mapToInt(entry -> countPresentOfType(
                entry.getKey(),
                entry
                    .getValue()
                    .values()
                    .stream()
                    .flatMap(group -> group.entries().stream())
                    .toList(),
                restoreTargets,
                manifestName,
                consoleLogger))
            .sum();
    }

    /**
     * Counts workspace entries whose paths lie inside a target built from that workspace's key;
     * the long count is narrowed to int for each workspace.
     */
    private static int countPresentInWorkspaces(Manifest manifest) {
        return manifest.workspaceEntries().entrySet().stream()
            .mapToInt(workspace -> (int) workspace.getValue().values().stream()
                .flatMap(group -> group.entries().stream())
                .filter(cacheEntry -> RestoreTarget.forWorkspace(workspace.getKey()).contains(cacheEntry.path()))
                .count())
            .sum();
    }

    /**
     * When no target of the given type is configured, it warns with the type's display name and
     * the image name, and counts zero present.
     */
    private static int countPresentOfType(
        ContentRootType.BuiltInRootType contentRootType,
        List<Manifest.CacheEntry> cacheEntries,
        RestoreTargets restoreTargets,
        String manifestName,
        ConsoleLogger consoleLogger) {
        return restoreTargets
            .find(contentRootType)
            .map(identifiedTarget -> (int) cacheEntries
                .stream()
                .filter(cacheEntry -> identifiedTarget.contains(cacheEntry.path()))
                .count())
            .orElseGet(
                () -> {
                    consoleLogger.warn(
                        "Missing restore target of type %s for image %s".formatted(contentRootType.getDisplayName(), manifestName));
                    return 0;
                });
    }

    /**
     * Data for the metrics writers. On the error path every optional field except the CLI version
     * is empty.
     */
    record RestoreContext(
        Optional<String> cliVersion,
        Optional<ResolvedEdge> resolvedEdge,
        ImageNames imageNames,
        Optional<String> imageName,
        Optional<String> imageRefreshed) {

    }

    /**
     * Configuration built once in configure and read by both the success and the error callbacks.
     */
    private record RestoreRecord(RefreshPolicy refreshPolicy, RestoreTargets restoreTargets, ImageNames imageNames) {

    }

}
