/*
 * Collects restore context and per-cache metrics into one Properties set and writes it to the root
 * of every Gradle, Maven, npm, pip, Playwright or Sonar restore target. writeRestoreMetrics and
 * writeRestoreError each build their Properties once; writeTargetMetrics then hands that same
 * object to a fresh MetricsWriter per target. Each writer stores metrics.properties first. Only
 * when that succeeds does it call writeInjectionScript, which the Gradle and Maven subclasses
 * override to copy a bundled script into the tool's home. Failures are logged per target, so the
 * loop carries on with the remaining targets.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.commands.metrics.RestoreMetrics;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.PathNormalizer;
import com.torronix.develocity.artifactcache.obfuscated.archive.RestoreTarget;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.util.Unchecked;
import com.torronix.enterprise.java.storage.StorageSize;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * <p>
 * Writes restore metrics into a properties file below the root directory of each restore target:
 * <pre>
 *   {@code <root>}/.develocity/artifact-cache/restore/metrics.properties
 * </pre>
 *
 * <p>
 * For Gradle and Maven, this class also writes an extra file, which injects the
 * custom tags and values from the properties file into the build.
 *
 * <p>
 * Gradle:
 * <pre>
 *   {@code <gradle-user-home>}/init.d/develocity-inject-restore-metrics.gradle
 * </pre>
 *
 * <p>
 * Maven:
 * <pre>
 *   {@code <maven-user-home>}/.develocity/custom-user-data/DevelocityInjectRestoreMetrics.groovy
 * </pre>
 *
 * <p>
 * Other build tools:
 * No injection script is written.
 */
class RestoreMetricsWriter {

    // Common tags and values

    private static final String RESTORE_METRICS_PREFIX = "Artifact Cache: ";

    /**
     * Every common key carries the "Artifact Cache: " prefix, e.g. "Artifact Cache: Error", so all
     * entries group under one namespace in the build.
     */
    private static final String ERROR_TITLE = RESTORE_METRICS_PREFIX + "Error";
    private static final String CLI_VERSION_TAG = RESTORE_METRICS_PREFIX + "CLI app version";
    private static final String EDGE_TAG = RESTORE_METRICS_PREFIX + "Edge";
    private static final String IMAGE_NAME_CANDIDATES_TAG = RESTORE_METRICS_PREFIX + "Image name candidates";
    private static final String IMAGE_NAME_TAG = RESTORE_METRICS_PREFIX + "Image name";
    private static final String PLAIN_IMAGE_NAME_TAG = RESTORE_METRICS_PREFIX + "Plain image name";
    private static final String IMAGE_REFRESHED_TAG = RESTORE_METRICS_PREFIX + "Image refreshed";

    // Feature-specific metrics

    private static final String WALL_CLOCK_DURATION_TAG = RESTORE_METRICS_PREFIX + "Restore wall-clock duration";

    /**
     * Feature keys are stored with an empty value; only their presence marks which cache feature
     * took part in the restore.
     */
    private static final String ARTIFACT_CACHE_FEATURE = "ARTIFACT_CACHE";
    /**
     * Artifact cache metrics reuse the common prefix, giving e.g. "Artifact Cache: Restore
     * download size", while setup cache metrics become "Setup Cache: Restore download size".
     */
    private static final String ARTIFACT_CACHE_PREFIX = RESTORE_METRICS_PREFIX;

    private static final String SETUP_CACHE_FEATURE = "SETUP_CACHE";
    private static final String SETUP_CACHE_PREFIX = "Setup Cache: ";

    /**
     * These are suffixes only; addCacheMetrics prepends the feature's prefix, so each appears once
     * per cache feature present.
     */
    private static final String DOWNLOAD_SIZE_TAG = "Restore download size";
    private static final String SERIAL_TIME_TAG = "Restore serial time";
    private static final String RESTORED_ARTIFACTS_TAG = "Restored artifacts";
    private static final String MISSING_ARTIFACTS_TAG = "Missing artifacts";
    private static final String FAILED_ARTIFACTS_TAG = "Failed artifacts";

    /**
     * Passed to every per-target writer, which logs both stored files and failures through it.
     */
    private final ConsoleLogger consoleLogger;

    RestoreMetricsWriter(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }

    /**
     * Writes the restore metrics as a set of {@link Properties} below the root of each restore target.
     *
     * @param restoreTargets the restore targets whose roots receive the metrics, each corresponding to a build tool
     */
    void writeRestoreMetrics(
        RestoreMetrics.Summary restoreMetrics,
        RestoreCommand.RestoreContext restoreContext,
        Collection<RestoreTarget> restoreTargets
    ) {
        // The Properties are built once and the same object is written to every target, so all
        // roots receive identical content.
        writeTargetMetrics(buildMetricsProperties(restoreMetrics, restoreContext), restoreTargets);
    }

    /**
     * Error variant: records the stop title and the requested features instead of restore metrics,
     * using the same per-target writing path.
     */
    void writeRestoreError(
        String stopExceptionTitle,
        @Nullable CacheFeatures cacheFeatures,
        RestoreCommand.RestoreContext restoreContext,
        Collection<RestoreTarget> restoreTargets
    ) {
        writeTargetMetrics(buildErrorProperties(stopExceptionTitle, cacheFeatures, restoreContext), restoreTargets);
    }

    /**
     * Dispatches on the root type of each target. A new writer is created per target, and its
     * writeMetrics logs failures instead of rethrowing, so one bad root does not stop the loop.
     */
    private void writeTargetMetrics(Properties metrics, Collection<RestoreTarget> restoreTargets) {
        restoreTargets.forEach(restoreTarget -> {
            var rootDirectory = restoreTarget.contentRoot().path();
            switch (restoreTarget.contentRoot().type()) {
                case ContentRootType.BuiltInRootType rootType -> {
                    switch (rootType) {
                        case GRADLE_USER_HOME ->
                            new MetricsWriter.GradleMetricsWriter(rootDirectory, consoleLogger).writeMetrics(metrics);
                        case MAVEN_M2 ->
                            new MetricsWriter.MavenMetricsWriter(rootDirectory, consoleLogger).writeMetrics(metrics);
                        case NPM_CACHE ->
                            new MetricsWriter.NpmMetricsWriter(rootDirectory, consoleLogger).writeMetrics(metrics);
                        case PIP_CACHE ->
                            new MetricsWriter.PipMetricsWriter(rootDirectory, consoleLogger).writeMetrics(metrics);
                        case PLAYWRIGHT ->
                            new MetricsWriter.PlaywrightMetricsWriter(rootDirectory, consoleLogger).writeMetrics(metrics);
                        case SONAR ->
                            new MetricsWriter.SonarMetricsWriter(rootDirectory, consoleLogger).writeMetrics(metrics);
                        // Built-in root types without a case here get neither a properties file
                        // nor a script.
                        default -> {
                        }
                    }
                }
                case ContentRootType.WorkspaceRootType ignored -> {
                    // No metrics are written for workspace roots
                }
            }
        });
    }

    /**
     * Context tags come first, then the wall-clock duration, then one block per cache feature that
     * has metrics. A feature whose metrics are null contributes neither its marker key nor its
     * values.
     */
    private static Properties buildMetricsProperties(
        RestoreMetrics.Summary restoreMetrics,
        RestoreCommand.RestoreContext restoreContext
    ) {
        var props = new Properties();
        addContextProperties(restoreContext, props);

        props.put(WALL_CLOCK_DURATION_TAG, formatDuration(restoreMetrics.wallClockDurationInMillis()));
        // With only artifact cache metrics present, the result holds ARTIFACT_CACHE="" plus five
        // "Artifact Cache: ..." values and no "Setup Cache: " keys.
        if (restoreMetrics.artifactCacheMetrics() != null) {
            addCacheMetrics(
                restoreMetrics.artifactCacheMetrics(),
                ARTIFACT_CACHE_FEATURE,
                ARTIFACT_CACHE_PREFIX,
                props
            );
        }
        if (restoreMetrics.setupCacheMetrics() != null) {
            addCacheMetrics(
                restoreMetrics.setupCacheMetrics(),
                SETUP_CACHE_FEATURE,
                SETUP_CACHE_PREFIX,
                props
            );
        }

        return props;
    }

    /**
     * Holds the context tags, the error title and the feature markers, but no duration or artifact
     * counts, since the restore stopped.
     */
    private static Properties buildErrorProperties(
        String stopExceptionTitle,
        @Nullable CacheFeatures cacheFeatures,
        RestoreCommand.RestoreContext restoreContext
    ) {
        var props = new Properties();
        addContextProperties(restoreContext, props);

        props.put(ERROR_TITLE, stopExceptionTitle);

        // A null CacheFeatures adds no feature marker at all; otherwise each included feature adds
        // its key with an empty value.
        if (cacheFeatures != null) {
            if (cacheFeatures.includesArtifactCache()) {
                props.put(ARTIFACT_CACHE_FEATURE, "");
            }
            if (cacheFeatures.includesSetupCache()) {
                props.put(SETUP_CACHE_FEATURE, "");
            }
        }

        return props;
    }

    /**
     * Missing CLI version or Edge are written as "unknown". An absent image name omits both image
     * name tags entirely rather than writing a placeholder.
     */
    private static void addContextProperties(RestoreCommand.RestoreContext restoreContext, Properties props) {
        // The plain image name is derived from the image name through the context's ImageNames, so
        // it exists exactly when the image name does.
        var plainImageName = restoreContext.imageName()
            .map(imageName -> restoreContext.imageNames().toPlainImageName(imageName));
        // Each candidate is resolved and joined with ", "; with no candidates the tag is still
        // written, as an empty string.
        var imageNameCandidates = restoreContext.imageNames()
            .candidates().stream()
            .map(ImageNames.ImageNameFormatter::resolved)
            .collect(Collectors.joining(", "));

        props.put(CLI_VERSION_TAG, restoreContext.cliVersion().orElse("unknown"));
        // Only the Edge's name is recorded, not its URL.
        props.put(EDGE_TAG, restoreContext.resolvedEdge().map(resolvedEdge -> resolvedEdge.edge().name()).orElse("unknown"));
        props.put(IMAGE_NAME_CANDIDATES_TAG, imageNameCandidates);
        plainImageName.ifPresent(imageName -> props.put(PLAIN_IMAGE_NAME_TAG, imageName));
        restoreContext.imageName().ifPresent(imageName -> props.put(IMAGE_NAME_TAG, imageName));
        restoreContext.imageRefreshed().ifPresent(imageRefreshed -> props.put(IMAGE_REFRESHED_TAG, imageRefreshed));
    }

    /**
     * The marker key is written first, then five values whose keys are the prefix plus the shared
     * suffixes.
     */
    private static void addCacheMetrics(
        RestoreMetrics.CacheMetrics cacheMetrics,
        String customTagForCacheFeature,
        String customValuePrefix,
        Properties props
    ) {
        props.put(customTagForCacheFeature, "");
        props.put(customValuePrefix + DOWNLOAD_SIZE_TAG, formatSize(cacheMetrics.restoredArtifactsSizeInBytes()));
        props.put(customValuePrefix + SERIAL_TIME_TAG, formatDuration(cacheMetrics.serialDurationInMillis()));
        props.put(customValuePrefix + RESTORED_ARTIFACTS_TAG, formatCount(cacheMetrics.restoredArtifactsCount()));
        props.put(customValuePrefix + MISSING_ARTIFACTS_TAG, formatCount(cacheMetrics.notFoundArtifactsCount()));
        props.put(customValuePrefix + FAILED_ARTIFACTS_TAG, formatCount(cacheMetrics.failedArtifactsCount()));
    }

    /**
     * Byte count is turned into a display string by StorageSize rather than a raw number.
     */
    private static String formatSize(long sizeInBytes) {
        return StorageSize.ofBytes(sizeInBytes).toDisplayString();
    }

    /**
     * Milliseconds become a Duration before formatting, e.g. 1500 is passed on as
     * Duration.ofMillis(1500).
     */
    private static String formatDuration(long durationMilliseconds) {
        return DurationFormat.format(Duration.ofMillis(durationMilliseconds));
    }

    /**
     * Plain decimal text, e.g. 42 becomes "42", with no grouping.
     */
    private static String formatCount(long count) {
        return String.valueOf(count);
    }

    /**
     * baseDir is the target's content root; both the metrics directory and any injection script
     * are resolved below it. Subclasses differ only in whether they override writeInjectionScript.
     */
    abstract static class MetricsWriter {

        final Path baseDir;
        final ConsoleLogger logger;

        MetricsWriter(Path baseDir, ConsoleLogger consoleLogger) {
            this.baseDir = baseDir;
            this.logger = consoleLogger;
        }

        /**
         * Catching Throwable keeps errors of either step from leaving this method, so the caller's
         * loop over targets continues.
         */
        void writeMetrics(Properties metrics) {
            // The injection script is skipped when the metrics file could not be written
            Optional<Path> metricsFile = Optional.empty();
            try {
                metricsFile = Optional.of(writeMetricsFile(metrics));
            } catch (Throwable e) {
                logger.errorWithCause("Failed to write metrics properties file", e);
            }

            try {
                metricsFile.ifPresent(this::writeInjectionScript);
            } catch (Throwable e) {
                logger.errorWithCause("Failed to write injection script", e);
            }
        }

        /**
         * The directory chain is created before writing, because opening the output stream needs
         * the parent directory to exist.
         */
        Path writeMetricsFile(Properties metrics) {
            var restoreRecordDirectory = baseDir
                .resolve(".develocity")
                .resolve("artifact-cache")
                .resolve("restore");
            createDirectory(restoreRecordDirectory);

            var propertiesFile = restoreRecordDirectory.resolve("metrics.properties");

            // Any previous metrics file is removed first, and a warning is logged when one
            // existed.
            deleteExistingFile(propertiesFile);
            storeProperties(metrics, propertiesFile);

            return propertiesFile;
        }

        /**
         * Npm, pip, Playwright and Sonar writers keep this, so they get only the properties file.
         */
        void writeInjectionScript(Path propertiesFile) {
            // default no-op
        }

        static void createDirectory(Path directory) {
            // Files.createDirectories does nothing when the directories already exist, so repeated
            // restores reuse them.
            Unchecked.call(() -> Files.createDirectories(directory));
        }

        void storeProperties(Properties metrics, Path propertiesFile) {
            Unchecked.call(() -> {
                try (FileOutputStream stream = new FileOutputStream(propertiesFile.toFile())) {
                    // Properties.store writes the given comment and a timestamp comment line
                    // before the entries, escaping keys such as those containing spaces.
                    metrics.store(stream, "Generated restore metrics");
                    // Logged inside the try, so the message appears only after the store
                    // succeeded.
                    logger.lifecycle(String.format("Stored properties file at %s", propertiesFile));
                }
            });
        }

        /**
         * Loads a bundled text resource through the class loader; a missing resource becomes a
         * RuntimeException naming it, and the bytes are decoded as UTF-8.
         */
        static String readResource(String resourceName) {
            return Unchecked.call(() -> {
                try (InputStream is = MetricsWriter.class.getClassLoader().getResourceAsStream(resourceName)) {
                    if (is == null) {
                        throw new RuntimeException(String.format("Resource '%s' not found", resourceName));
                    }
                    return new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            });
        }

        void writeFileContent(String content, Path file) {
            Unchecked.call(() -> {
                // CREATE_NEW fails if the file already exists, which is why both script writers
                // delete the old script first.
                Files.writeString(file, content, StandardOpenOption.CREATE_NEW);
                logger.lifecycle(String.format("Stored file at %s", file));
            });
        }

        void deleteExistingFile(Path file) {
            // deleteIfExists returns true only when a file was actually removed, so the warning is
            // skipped for a first run.
            boolean deleted = Unchecked.call(() -> Files.deleteIfExists(file));
            if (deleted) {
                logger.warnFormatted("Deleting existing file at %s", file);
            }
        }

        /**
         * Copies the bundled Gradle script unchanged into the init.d directory of the Gradle user
         * home, where Gradle picks up init scripts.
         */
        static class GradleMetricsWriter extends MetricsWriter {
            GradleMetricsWriter(Path baseDir, ConsoleLogger consoleLogger) {
                super(baseDir, consoleLogger);
            }

            @Override
            void writeInjectionScript(Path propertiesFile) {
                var script = readResource("gradle-inject-restore-metrics.gradle");
                // The target root itself is treated as the Gradle user home.
                var gradleUserHome = baseDir;
                var initD = gradleUserHome.resolve("init.d");
                createDirectory(initD);
                var injectionScript = initD.resolve("develocity-inject-restore-metrics.gradle");
                deleteExistingFile(injectionScript);
                writeFileContent(script, injectionScript);
            }
        }

        static class MavenMetricsWriter extends MetricsWriter {
            /**
             * The placeholder is compiled once and shared by all Maven writers.
             */
            private static final Pattern M2_BASE_DIR_PATTERN = Pattern.compile("__M2_BASE_DIR__");

            MavenMetricsWriter(Path baseDir, ConsoleLogger consoleLogger) {
                super(baseDir, consoleLogger);
            }

            @Override
            void writeInjectionScript(Path propertiesFile) {
                // The template is read fresh on each call; a missing resource makes this method
                // fail, and writeMetrics then logs it.
                var scriptSrc = readResource("maven-inject-restore-metrics.groovy");

                // Every "__M2_BASE_DIR__" in the template is replaced by the Maven root path, e.g.
                // "/ci/.m2", before the script is stored. The path is taken literally, not as a replacement
                // pattern, and its quotes are escaped, as it goes into a single-quoted Groovy string.
                final String script = M2_BASE_DIR_PATTERN.matcher(scriptSrc).replaceAll(Matcher.quoteReplacement(PathNormalizer.normalize(baseDir).replace("'", "\\'")));

                // The Maven root is used as the home below which .develocity/custom-user-data
                // receives the script.
                var mavenUserHome = baseDir;
                var customUserData = mavenUserHome.resolve(".develocity").resolve("custom-user-data");
                createDirectory(customUserData);
                var injectionScript = customUserData.resolve("DevelocityInjectRestoreMetrics.groovy");
                deleteExistingFile(injectionScript);
                writeFileContent(script, injectionScript);
            }
        }

        /**
         * Only the properties file is written for npm targets.
         */
        static class NpmMetricsWriter extends MetricsWriter {
            NpmMetricsWriter(Path baseDir, ConsoleLogger consoleLogger) {
                super(baseDir, consoleLogger);
            }
        }

        /**
         * Only the properties file is written for pip targets.
         */
        static class PipMetricsWriter extends MetricsWriter {
            PipMetricsWriter(Path baseDir, ConsoleLogger consoleLogger) {
                super(baseDir, consoleLogger);
            }
        }

        /**
         * Only the properties file is written for Playwright targets.
         */
        static class PlaywrightMetricsWriter extends MetricsWriter {
            PlaywrightMetricsWriter(Path baseDir, ConsoleLogger consoleLogger) {
                super(baseDir, consoleLogger);
            }
        }

        /**
         * Only the properties file is written for Sonar targets.
         */
        static class SonarMetricsWriter extends MetricsWriter {
            SonarMetricsWriter(Path baseDir, ConsoleLogger consoleLogger) {
                super(baseDir, consoleLogger);
            }
        }
    }
}
