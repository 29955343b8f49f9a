/*
 * Works out where each supported build tool keeps its cache on this host. The picocli options give
 * the set of tools to look for, and `detect` reads system properties and environment variables
 * from the `CliContext`. The result is a `DetectedCaches` whose accessors each run a per-tool
 * detector supplier, so no detector runs when the result is built. Most detectors follow one
 * pattern: an environment variable wins, otherwise a per-OS default under the user home is used.
 * Each outcome is logged through the `ConsoleLogger`, and an unparseable path gives empty with a
 * warning.
 */
package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.Memoizer;
import com.torronix.enterprise.cli.CliContext;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import picocli.CommandLine;

public class CacheLocator {

    /**
     * Tools that can be named in `--autodetect` and `--no-autodetect`; picocli matches the
     * comma-separated values against these constants.
     */
    public enum BuildTool {
        MAVEN, GRADLE, NPM, PIP, PLAYWRIGHT, SONAR, CYPRESS;
    }

    private static final String PLAYWRIGHT_BROWSERS_PATH = "PLAYWRIGHT_BROWSERS_PATH";
    /**
     * `detectPlaywright` compares the raw variable value to this with `equals`, so only an exact
     * `0` selects project-local browsers; `00` or ` 0` is parsed as a path.
     */
    private static final String PLAYWRIGHT_PROJECT_LOCAL_VALUE = "0";
    private static final String PLAYWRIGHT_REGISTRY_DIR = "ms-playwright";
    private static final String CYPRESS_CACHE_FOLDER = "CYPRESS_CACHE_FOLDER";

    /**
     * Starts out holding every tool, so omitting the option enables all of them; a comma-separated
     * value such as `maven,npm` narrows the set.
     */
    @CommandLine.Option(names = "--autodetect", paramLabel = "<tool>", description = "Specifies which build tool to autodetect and cache for. Defaults to all values. Valid values: ${COMPLETION-CANDIDATES}", split = ",")
    public Set<BuildTool> autodetect = EnumSet.allOf(BuildTool.class);

    /**
     * Subtracted from `autodetect` in `enabledTools`, so an exclusion wins over an inclusion of
     * the same tool.
     */
    @CommandLine.Option(names = "--no-autodetect", paramLabel = "<tool>", description = "Specifies which build tool to exclude from autodetection. Valid values: ${COMPLETION-CANDIDATES}", split = ",")
    public Set<BuildTool> noAutodetect = EnumSet.noneOf(BuildTool.class);

    /**
     * Example: `--autodetect maven,npm --no-autodetect npm` gives {MAVEN}, and `--no-autodetect
     * gradle` alone gives every tool except GRADLE.
     */
    public Set<BuildTool> enabledTools() {
        // Works on a copy, so `removeAll` below leaves the option field itself unchanged.
        var result = EnumSet.copyOf(autodetect);

        result.removeAll(noAutodetect);

        return result;
    }

    public DetectedCaches detect(
        CliContext callContext,
        ConsoleLogger logger
    ) {
        return detectAll(
            callContext.systemProperties,
            callContext.environmentVariables,
            logger,
            enabledTools()
        );
    }

    /**
     * Takes properties, environment and the tool set as plain arguments rather than a
     * `CliContext`, so each input is passed in explicitly.
     */
    static DetectedCaches detectAll(
        Properties systemProperties,
        Map<String, String> env,
        ConsoleLogger logger,
        Set<BuildTool> enabledTools
    ) {
        // Evaluated eagerly, even when no tool is enabled; `user.home` must be present, because a
        // missing property makes `toString` throw a NullPointerException.
        var userHome = userHome(systemProperties);
        var gradleHome = detectIf(enabledTools.contains(BuildTool.GRADLE), () -> detectGradle(env, userHome, logger));
        var npmHome = detectIf(enabledTools.contains(BuildTool.NPM), () -> detectNpm(
            env,
            userHome,
            OperatingSystem.from(systemProperties),
            logger
        ));
        // The Maven home supplier is kept in a local because the Maven repository supplier below
        // reads through it.
        var mavenHome = detectIf(enabledTools.contains(BuildTool.MAVEN), () -> detectMaven(userHome, logger));

        // The Maven repository supplier calls `mavenHome.get()`, so asking for the repository also
        // runs the Maven home detector. When MAVEN is disabled that supplier is `Optional::empty`,
        // and the home detector is never reached.
        return DetectedCaches.of(
            enabledTools,
            gradleHome,
            mavenHome,
            detectIf(
                enabledTools.contains(BuildTool.MAVEN),
                () -> mavenHome.get().flatMap(home -> detectMavenRepository(env, systemProperties, home, logger))
            ),
            home -> enabledTools.contains(BuildTool.MAVEN) ? detectMavenRepository(env, systemProperties, home, logger) : Optional.empty(),
            npmHome,
            detectIf(
                enabledTools.contains(BuildTool.PIP),
                () -> detectPip(env, systemProperties, userHome, logger)
            ),
            detectIf(
                enabledTools.contains(BuildTool.PLAYWRIGHT),
                () -> detectPlaywright(env, systemProperties, userHome, logger)
            ),
            detectIf(
                enabledTools.contains(BuildTool.SONAR),
                () -> detectSonar(env, userHome, logger)
            ),
            detectIf(
                enabledTools.contains(BuildTool.CYPRESS),
                () -> detectCypress(env, systemProperties, userHome, logger)
            )
        );
    }

    /**
     * A disabled tool gets a supplier that returns empty without ever touching its detector. An
     * enabled one gets its detector wrapped by `Memoizer.memoize`.
     */
    private static Supplier<Optional<Path>> detectIf(boolean detect, Supplier<Optional<Path>> detectorThunk) {
        return detect ? Memoizer.memoize(detectorThunk) : Optional::empty;
    }

    /**
     * `GRADLE_USER_HOME` when set and non-blank, else `.gradle` under the user home.
     */
    private static Optional<Path> detectGradle(Map<String, String> env, Path userHome, ConsoleLogger logger) {
        return detectFromEnv(
            env,
            "GRADLE_USER_HOME",
            () -> userHome.resolve(".gradle"),
            "Gradle",
            BuiltInRootType.GRADLE_USER_HOME,
            logger
        );
    }

    /**
     * Consults no environment variable: the result is always `.m2` under the user home. It is
     * never empty, so the repository lookup always gets a home to work from.
     */
    private static Optional<Path> detectMaven(Path userHome, ConsoleLogger logger) {
        var resultDir = userHome.resolve(".m2");
        logger.lifecycleFormatted(
            "Autodetect (Maven): Resolved %s to %s (via default location)",
            BuiltInRootType.MAVEN_M2.getDisplayName(),
            resultDir
        );
        return Optional.of(resultDir);
    }

    /**
     * Asks `MavenSettings` for a repository named in `settings.xml` under the given home, passing
     * environment and properties along. If it finds none, it falls back to `repository` under that
     * home. Example: home `/home/u/.m2` with no repository in its settings gives
     * `/home/u/.m2/repository`.
     */
    private static Optional<Path> detectMavenRepository(
        Map<String, String> env,
        Properties props,
        Path mavenHome,
        ConsoleLogger logger
    ) {
        var fromSettings = MavenSettings.resolveRepository(
            mavenHome.resolve("settings.xml"),
            logger,
            env,
            props
        );

        if (fromSettings.isPresent()) {
            logger.lifecycleFormatted(
                "Autodetect (Maven): Resolved %s to %s (via settings.xml)",
                BuiltInRootType.MAVEN_REPOSITORY.getDisplayName(),
                fromSettings.get()
            );
            return fromSettings;
        } else {
            var fallback = mavenHome.resolve("repository");
            logger.lifecycleFormatted(
                "Autodetect (Maven): Resolved %s to %s (via default location)",
                BuiltInRootType.MAVEN_REPOSITORY.getDisplayName(),
                fallback
            );
            return Optional.of(fallback);
        }
    }

    /**
     * `SONAR_USER_HOME` when set and non-blank, else `.sonar` under the user home.
     */
    private static Optional<Path> detectSonar(Map<String, String> env, Path userHome, ConsoleLogger logger) {
        return detectFromEnv(
            env,
            "SONAR_USER_HOME",
            () -> userHome.resolve(".sonar"),
            "Sonar",
            BuiltInRootType.SONAR,
            logger
        );
    }

    /// Locate the Cypress binary cache.
    ///
    /// `CYPRESS_CACHE_FOLDER` wins when set, but a relative value is refused, since Cypress resolves it differently
    /// during install than afterwards. Without it the platform default is used (see [#cypressDefaultDir]).
    private static Optional<Path> detectCypress(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        // Already stripped of whitespace and surrounding quotes, with blank values treated as
        // unset (see `readCypressFolder`).
        var fromEnv = readCypressFolder(env);

        // `isRelativePath` reports an unparseable value as not relative, so such a value passes
        // this check. It then reaches `resolveOrDefault`, which warns about an invalid path
        // instead.
        if (fromEnv != null && isRelativePath(fromEnv)) {
            logger.warnFormatted(
                "Autodetect (Cypress): Aborted, environment variable 'CYPRESS_CACHE_FOLDER' is a relative path, which Cypress resolves differently during install than afterwards, pass '--cypress-home' with an absolute path instead: %s",
                fromEnv
            );
            return Optional.empty();
        }

        // The unquoted value is handed straight to `resolveOrDefault` rather than going through
        // `detectFromEnv`, which would re-read the raw variable with its quotes.
        return resolveOrDefault(
            fromEnv,
            CYPRESS_CACHE_FOLDER,
            () -> cypressDefaultDir(env, props, userHome, logger),
            "Cypress",
            BuiltInRootType.CYPRESS_CACHE,
            logger
        );
    }

    /// The `CYPRESS_CACHE_FOLDER` value with surrounding double quotes removed, or `null` when it is unset or blank.
    @Nullable
    private static String readCypressFolder(Map<String, String> env) {
        var fromEnv = readEnvVar(env, CYPRESS_CACHE_FOLDER);

        if (fromEnv == null) {
            return null;
        }

        // The `length() > 1` test keeps a lone `"` from being treated as both the opening and the
        // closing quote. Example: `"/tmp/cy"` becomes `/tmp/cy`, `""` becomes empty and is then
        // treated as unset, and `"` alone is kept as it is.
        var unquoted = fromEnv.length() > 1
            && fromEnv.startsWith("\"")
            && fromEnv.endsWith("\"") ? fromEnv.substring(1, fromEnv.length() - 1) : fromEnv;

        return unquoted.isBlank() ? null : unquoted;
    }

    /// An environment variable's value, or `null` when it is unset or blank.
    @Nullable
    private static String readEnvVar(Map<String, String> env, String name) {
        var value = env.get(name);

        // A blank value counts as unset, so the caller falls back to the default rather than
        // parsing an empty path.
        if (value == null || value.isBlank()) {
            return null;
        }

        // Surrounding whitespace is removed before the value is parsed as a path.
        return value.strip();
    }

    private static boolean isRelativePath(String path) {
        try {
            return !Path.of(path).isAbsolute();
        } catch (InvalidPathException e) {
            // Returning false lets the caller's path parsing report an invalid value, rather than
            // the relative-path warning doing so.
            return false;
        }
    }

    private static Optional<Path> detectNpm(
        Map<String, String> env,
        Path userHome,
        OperatingSystem os,
        ConsoleLogger logger
    ) {
        // The default is a supplier, so the `LOCALAPPDATA` lookup and any warning it logs only
        // happen when `NPM_CONFIG_CACHE` is unset.
        return detectFromEnv(
            env,
            "NPM_CONFIG_CACHE",
            () -> npmDefaultDir(env, userHome, os, logger),
            "npm",
            BuiltInRootType.NPM_CACHE,
            logger
        );
    }

    /// Locate the pip cache directory: `PIP_CACHE_DIR` when set, else pip's per-OS default.
    private static Optional<Path> detectPip(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        return detectFromEnv(
            env,
            "PIP_CACHE_DIR",
            () -> pipDefaultDir(env, props, userHome, logger),
            "pip",
            BuiltInRootType.PIP_CACHE,
            logger
        );
    }

    /// Locate the Playwright browser registry.
    ///
    /// `PLAYWRIGHT_BROWSERS_PATH` wins when set. `0` installs browsers into the project rather than a shared
    /// registry, so detection is skipped. A relative value is resolved against `INIT_CWD` or the working directory.
    private static Optional<Path> detectPlaywright(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        // Read directly rather than through `readEnvVar`, so the value is not stripped and the `0`
        // check below sees it exactly as set.
        var fromEnv = env.get(PLAYWRIGHT_BROWSERS_PATH);

        if (fromEnv == null || fromEnv.isBlank()) {
            var defaultDir = playwrightDefaultDir(env, props, userHome, logger);
            logger.lifecycleFormatted(
                "Autodetect (Playwright): Resolved %s to %s (via default location)",
                BuiltInRootType.PLAYWRIGHT.getDisplayName(),
                defaultDir
            );
            return Optional.of(defaultDir);
        }

        if (PLAYWRIGHT_PROJECT_LOCAL_VALUE.equals(fromEnv)) {
            logger.lifecycleFormatted(
                "Autodetect (Playwright): Skipped, 'PLAYWRIGHT_BROWSERS_PATH' is set to '0', which installs browsers into the project rather than a shared registry"
            );
            return Optional.empty();
        }

        Path resultDir;

        try {
            resultDir = Path.of(fromEnv);
        } catch (InvalidPathException e) {
            logger.warnFormatted(
                "Autodetect (Playwright): Aborted, environment variable 'PLAYWRIGHT_BROWSERS_PATH' is defined but is not a valid path: %s",
                fromEnv
            );
            return Optional.empty();
        }

        if (!resultDir.isAbsolute()) {
            // Example: `PLAYWRIGHT_BROWSERS_PATH=browsers` with `INIT_CWD=/work/app` gives
            // `/work/app/browsers`. If neither base is usable, the base is the empty path, and
            // resolving against it leaves the value relative.
            resultDir = resolvePlaywrightInitCwd(env, props, logger).resolve(resultDir);
        }

        logger.lifecycleFormatted(
            "Autodetect (Playwright): Resolved %s to %s (via 'PLAYWRIGHT_BROWSERS_PATH')",
            BuiltInRootType.PLAYWRIGHT.getDisplayName(),
            resultDir
        );
        return Optional.of(resultDir);
    }

    /// The base for a relative `PLAYWRIGHT_BROWSERS_PATH`: `INIT_CWD`, else `user.dir`, else the empty path.
    private static Path resolvePlaywrightInitCwd(Map<String, String> env, Properties props, ConsoleLogger logger) {
        // Both candidates go through `parseAbsolutePath`, so a relative `INIT_CWD` is ignored with
        // a warning and `user.dir` is tried next.
        return readEnvPath(env, "INIT_CWD", "Playwright", logger)
            .or(() -> parseAbsolutePath(
                props.getProperty("user.dir"),
                "user.dir",
                "Playwright",
                logger
            ))
            .orElseGet(() -> Path.of(""));
    }

    /// Playwright's per-OS default registry: `%LOCALAPPDATA%` on Windows, `~/Library/Caches` on macOS,
    /// `XDG_CACHE_HOME` or `~/.cache` elsewhere, each with `ms-playwright` appended.
    private static Path playwrightDefaultDir(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        return switch (operatingSystemName(props)) {
            case "windows" -> readEnvPath(env, "LOCALAPPDATA", "Playwright", logger)
                .orElseGet(() -> userHome.resolve("AppData/Local"))
                .resolve(PLAYWRIGHT_REGISTRY_DIR);
            case "osx" -> userHome.resolve("Library/Caches").resolve(PLAYWRIGHT_REGISTRY_DIR);
            // Example: on Linux with `XDG_CACHE_HOME=/var/cache/u` this gives
            // `/var/cache/u/ms-playwright`. With the variable unset it gives
            // `~/.cache/ms-playwright`.
            default -> readEnvPath(env, "XDG_CACHE_HOME", "Playwright", logger)
                .orElseGet(() -> userHome.resolve(".cache"))
                .resolve(PLAYWRIGHT_REGISTRY_DIR);
        };
    }

    /**
     * Shared entry point for tools whose variable needs no special handling. `readEnvVar` strips
     * the value and turns a blank one into null before the choice is made.
     */
    private static Optional<Path> detectFromEnv(
        Map<String, String> env,
        String varName,
        Supplier<Path> defaultDir,
        String tool,
        BuiltInRootType rootType,
        ConsoleLogger logger
    ) {
        return resolveOrDefault(readEnvVar(env, varName), varName, defaultDir, tool, rootType, logger);
    }

    /**
     * A non-null `fromEnv` always wins, and `defaultDir` is only invoked when it is null. Default
     * lookups, and any warnings they log, therefore happen only without an override.
     */
    private static Optional<Path> resolveOrDefault(
        @Nullable String fromEnv,
        String varName,
        Supplier<Path> defaultDir,
        String tool,
        BuiltInRootType rootType,
        ConsoleLogger logger
    ) {
        if (fromEnv != null) {
            Path resultDir;

            try {
                resultDir = Path.of(fromEnv);
            } catch (InvalidPathException e) {
                logger.warnFormatted(
                    "Autodetect (%s): Aborted, environment variable '%s' is defined but is not a valid path: %s",
                    tool,
                    varName,
                    fromEnv
                );
                // An invalid override does not fall back to the default location; the tool ends up
                // with no cache path at all.
                return Optional.empty();
            }

            logger.lifecycleFormatted(
                "Autodetect (%s): Resolved %s to %s (via '%s')",
                tool,
                rootType.getDisplayName(),
                resultDir,
                varName
            );
            return Optional.of(resultDir);
        }

        var resultDir = defaultDir.get();
        logger.lifecycleFormatted(
            "Autodetect (%s): Resolved %s to %s (via default location)",
            tool,
            rootType.getDisplayName(),
            resultDir
        );
        return Optional.of(resultDir);
    }

    /**
     * Windows is detected with `os.isWindows()` rather than `operatingSystemName`. When
     * `LOCALAPPDATA` is missing or relative, the result is `.npm` under the user home, not a path
     * under `AppData/Local`.
     */
    private static Path npmDefaultDir(Map<String, String> env, Path userHome, OperatingSystem os, ConsoleLogger logger) {
        return os.isWindows()
            ? readEnvPath(env, "LOCALAPPDATA", "npm", logger).map(local -> local.resolve("npm-cache")).orElseGet(() -> userHome.resolve(".npm"))
            : userHome.resolve(".npm");
    }

    /**
     * Example: on macOS this is `~/Library/Caches/pip`. On Linux with `XDG_CACHE_HOME` unset it is
     * `~/.cache/pip`.
     */
    private static Path pipDefaultDir(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        return switch (operatingSystemName(props)) {
            case "windows" -> pipWindowsDir(env, userHome, logger);
            case "osx" -> userHome.resolve("Library/Caches/pip");
            default -> pipUnixDir(env, userHome, logger);
        };
    }

    private static Path cypressDefaultDir(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        return switch (operatingSystemName(props)) {
            case "windows" -> localAppDataOr(env, userHome, "Cypress", logger).resolve("Cypress/Cache");
            case "osx" -> userHome.resolve("Library/Caches/Cypress");
            default -> readEnvPath(env, "XDG_CACHE_HOME", "Cypress", logger)
                .map(xdgCacheHome -> xdgCacheHome.resolve("Cypress"))
                .orElseGet(() -> userHome.resolve(".cache/Cypress"));
        };
    }

    private static Path pipWindowsDir(Map<String, String> env, Path userHome, ConsoleLogger logger) {
        // The `pip/Cache` suffix is appended to whichever base `localAppDataOr` picks, including
        // the `AppData/Local` fallback under the user home.
        return localAppDataOr(env, userHome, "pip", logger).resolve("pip/Cache");
    }

    /// `%LOCALAPPDATA%`, else `AppData/Local` under the user home.
    private static Path localAppDataOr(Map<String, String> env, Path userHome, String tool, ConsoleLogger logger) {
        return readEnvPath(env, "LOCALAPPDATA", tool, logger).orElseGet(() -> userHome.resolve("AppData/Local"));
    }

    private static Path pipUnixDir(Map<String, String> env, Path userHome, ConsoleLogger logger) {
        return readEnvPath(env, "XDG_CACHE_HOME", "pip", logger).map(xdgCacheHome -> xdgCacheHome.resolve("pip")).orElseGet(() -> userHome.resolve(".cache/pip"));
    }

    /**
     * Unlike `readEnvVar`, a relative value is refused here, because these variables name a base
     * directory that other segments are appended to.
     */
    private static Optional<Path> readEnvPath(Map<String, String> env, String name, String tool, ConsoleLogger logger) {
        return parseAbsolutePath(env.get(name), name, tool, logger);
    }

    /// A base-directory value as a path, accepted only when it is both valid and absolute; an unset, blank,
    /// invalid or relative value yields empty.
    private static Optional<Path> parseAbsolutePath(
        @Nullable String value,
        String name,
        String tool,
        ConsoleLogger logger
    ) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }

        Path resolved;

        try {
            // Whitespace is stripped before parsing, but the warning below quotes the original,
            // unstripped value.
            resolved = Path.of(value.strip());
        } catch (InvalidPathException e) {
            // An unparseable value is dropped without a warning, whereas a relative one is warned
            // about below.
            return Optional.empty();
        }

        if (!resolved.isAbsolute()) {
            logger.warnFormatted(
                "Autodetect (%s): Ignoring '%s', it names a base directory but holds a relative path, which would be resolved against the CLI's own working directory; using the platform default instead: %s",
                tool,
                name,
                value
            );
            return Optional.empty();
        }

        return Optional.of(resolved);
    }

    /// The host's OS name, with anything but Windows and macOS treated as Linux.
    private static String operatingSystemName(Properties props) {
        var osName = OperatingSystem.from(props).osName();

        // Callers switch on `windows` and `osx`; any other name, including an unrecognised one,
        // falls to the Linux-style branch.
        return osName.equals("windows") || osName.equals("osx") ? osName : "linux";
    }

    private static Path userHome(Properties props) {
        return Path.of(props.get("user.home").toString());
    }

    /**
     * Each path accessor runs the detector supplied for it, so detection happens only when the
     * accessor is called. A tool that is not enabled always answers empty.
     */
    public interface DetectedCaches {
        Set<BuildTool> enabledTools();

        Optional<Path> gradleUserHome();

        Optional<Path> mavenHome();

        Optional<Path> mavenRepository();

        /**
         * The repository of the given Maven home, found as {@link #mavenRepository()} finds it for the detected one.
         */
        Optional<Path> mavenRepository(Path mavenHome);

        Optional<Path> npmHome();

        Optional<Path> pipHome();

        Optional<Path> playwrightRegistry();

        Optional<Path> sonarHome();

        Optional<Path> cypressCache();

        /**
         * The arguments are stored in the same order as the record components, so two suppliers
         * swapped here would silently swap their tools' paths.
         */
        static DetectedCaches of(
            Set<BuildTool> enabledTools,
            Supplier<Optional<Path>> gradleUserHomeDetector,
            Supplier<Optional<Path>> mavenHomeDetector,
            Supplier<Optional<Path>> mavenRepositoryDetector,
            Function<Path, Optional<Path>> mavenRepositoryOfHomeDetector,
            Supplier<Optional<Path>> npmHomeDetector,
            Supplier<Optional<Path>> pipHomeDetector,
            Supplier<Optional<Path>> playwrightRegistryDetector,
            Supplier<Optional<Path>> sonarHomeDetector,
            Supplier<Optional<Path>> cypressCacheDetector
        ) {
            return new DetectedCachesRecord(
                enabledTools,
                gradleUserHomeDetector,
                mavenHomeDetector,
                mavenRepositoryDetector,
                mavenRepositoryOfHomeDetector,
                npmHomeDetector,
                pipHomeDetector,
                playwrightRegistryDetector,
                sonarHomeDetector,
                cypressCacheDetector
            );
        }

        /**
         * The `enabledTools` record component supplies the interface's `enabledTools()` method;
         * the other methods are written out to call the stored detectors.
         */
        record DetectedCachesRecord(
            Set<BuildTool> enabledTools,
            Supplier<Optional<Path>> gradleUserHomeDetector,
            Supplier<Optional<Path>> mavenHomeDetector,
            Supplier<Optional<Path>> mavenRepositoryDetector,
            Function<Path, Optional<Path>> mavenRepositoryOfHomeDetector,
            Supplier<Optional<Path>> npmHomeDetector,
            Supplier<Optional<Path>> pipHomeDetector,
            Supplier<Optional<Path>> playwrightRegistryDetector,
            Supplier<Optional<Path>> sonarHomeDetector,
            Supplier<Optional<Path>> cypressCacheDetector
        ) implements DetectedCaches {
            @Override
            public Optional<Path> gradleUserHome() {
                return gradleUserHomeDetector.get();
            }

            @Override
            public Optional<Path> mavenHome() {
                return mavenHomeDetector.get();
            }

            @Override
            public Optional<Path> mavenRepository() {
                return mavenRepositoryDetector.get();
            }

            @Override
            public Optional<Path> mavenRepository(Path mavenHome) {
                return mavenRepositoryOfHomeDetector.apply(mavenHome);
            }

            @Override
            public Optional<Path> npmHome() {
                return npmHomeDetector.get();
            }

            @Override
            public Optional<Path> pipHome() {
                return pipHomeDetector.get();
            }

            @Override
            public Optional<Path> playwrightRegistry() {
                return playwrightRegistryDetector.get();
            }

            @Override
            public Optional<Path> sonarHome() {
                return sonarHomeDetector.get();
            }

            @Override
            public Optional<Path> cypressCache() {
                return cypressCacheDetector.get();
            }
        }
    }
}
