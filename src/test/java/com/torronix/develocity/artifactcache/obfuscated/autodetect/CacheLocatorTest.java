/*
 * Checks the cache paths that CacheLocator.detect finds from a CliContext built only from a test
 * map of variables and Properties. Those Properties fix user.home at /home/dev plus os.name and
 * os.arch, so nothing depends on the real host. Warnings go to one shared buffer that the tests
 * search. The Maven test also passes the detected caches through CacheDirectoryOptions.roots to
 * see which roots result.
 */
package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.autodetect.CacheLocator.DetectedCaches;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.CliContext;
import com.torronix.develocity.artifactcache.testing.CacheFixtures;
import com.torronix.enterprise.cli.Console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Where autodetection looks for each tool's cache: the tool's own variable, else the tool's default on the host's OS.
 */
class CacheLocatorTest {

    /**
     * Used only for building and comparing paths; nothing is created on disk here.
     */
    private static final Path HOME = Path.of("/home/dev");

    /**
     * Shared by every console in a test, so it collects output across several detect calls.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Test
    void defaultsFollowTheOperatingSystem() {
        // On Linux, pip, Playwright and Cypress go below XDG_CACHE_HOME, while npm and Gradle stay
        // below the home directory.
        DetectedCaches linux = detect("Linux", Map.of("XDG_CACHE_HOME", "/xdg"));
        assertEquals(Optional.of(Path.of("/xdg/pip")), linux.pipHome());
        assertEquals(Optional.of(Path.of("/xdg/ms-playwright")), linux.playwrightRegistry());
        assertEquals(Optional.of(Path.of("/xdg/Cypress")), linux.cypressCache());
        assertEquals(Optional.of(HOME.resolve(".npm")), linux.npmHome());
        assertEquals(Optional.of(HOME.resolve(".gradle")), linux.gradleUserHome());

        // macOS ignores XDG_CACHE_HOME and uses Library/Caches below the home directory.
        DetectedCaches mac = detect("Mac OS X", Map.of("XDG_CACHE_HOME", "/xdg"));
        assertEquals(Optional.of(HOME.resolve("Library/Caches/pip")), mac.pipHome());
        assertEquals(Optional.of(HOME.resolve("Library/Caches/ms-playwright")), mac.playwrightRegistry());
        assertEquals(Optional.of(HOME.resolve("Library/Caches/Cypress")), mac.cypressCache());

        // Windows builds npm, pip, Playwright and Cypress paths below LOCALAPPDATA.
        DetectedCaches windows = detect("Windows 11", Map.of("LOCALAPPDATA", "/local"));
        assertEquals(Optional.of(Path.of("/local/npm-cache")), windows.npmHome());
        assertEquals(Optional.of(Path.of("/local/pip/Cache")), windows.pipHome());
        assertEquals(Optional.of(Path.of("/local/ms-playwright")), windows.playwrightRegistry());
        assertEquals(Optional.of(Path.of("/local/Cypress/Cache")), windows.cypressCache());
    }

    /**
     * A tool's variable wins (stripped; a blank one counts as unset). A base directory such as
     * {@code XDG_CACHE_HOME} that is relative is ignored with a warning. Playwright's {@code 0} means no shared
     * registry and a relative value is resolved as Playwright does; a relative Cypress folder is refused.
     */
    @Test
    void environmentVariablesOverrideDefaults() {
        // Each value tests one rule: padding, a blank value, a relative base, a relative
        // Playwright path with INIT_CWD, and a quoted Cypress path.
        DetectedCaches caches = detect("Linux", Map.of(
            "GRADLE_USER_HOME", " /opt/gradle ",
            "SONAR_USER_HOME", " ",
            "XDG_CACHE_HOME", "relative/cache",
            "PLAYWRIGHT_BROWSERS_PATH", "browsers",
            "INIT_CWD", "/project",
            "CYPRESS_CACHE_FOLDER", "\"/opt/cypress\""));
        // The surrounding spaces are stripped from " /opt/gradle ".
        assertEquals(Optional.of(Path.of("/opt/gradle")), caches.gradleUserHome());
        // A blank SONAR_USER_HOME counts as unset, so the default .sonar is used.
        assertEquals(Optional.of(HOME.resolve(".sonar")), caches.sonarHome());
        // The relative XDG_CACHE_HOME is ignored, so pip falls back to .cache/pip below the home
        // directory.
        assertEquals(Optional.of(HOME.resolve(".cache/pip")), caches.pipHome());
        assertTrue(console.toString(StandardCharsets.UTF_8).contains("'XDG_CACHE_HOME'"), console.toString(StandardCharsets.UTF_8));
        // The relative "browsers" resolves against INIT_CWD /project.
        assertEquals(Optional.of(Path.of("/project/browsers")), caches.playwrightRegistry());
        // The double quotes around the Cypress folder are removed.
        assertEquals(Optional.of(Path.of("/opt/cypress")), caches.cypressCache());

        // "0" turns off the Playwright registry, and a relative Cypress folder is refused, so both
        // come back empty.
        DetectedCaches refused = detect("Linux", Map.of("PLAYWRIGHT_BROWSERS_PATH", "0", "CYPRESS_CACHE_FOLDER", "cypress"));
        assertEquals(Optional.empty(), refused.playwrightRegistry());
        assertEquals(Optional.empty(), refused.cypressCache());
    }

    @Test
    void noAutodetectWinsOverAutodetect() {
        CacheLocator locator = new CacheLocator();
        // Both options are given; PIP appears in each.
        new CommandLine(locator).parseArgs("--autodetect", "NPM,PIP", "--no-autodetect", "PIP");

        // Only NPM survives, so pip is empty even though it was listed. Gradle is empty because it
        // was never listed.
        DetectedCaches caches = locator.detect(context("Linux", Map.of()), logger());

        assertEquals(Optional.of(HOME.resolve(".npm")), caches.npmHome());
        assertEquals(Optional.empty(), caches.pipHome());
        assertEquals(Optional.empty(), caches.gradleUserHome());
    }

    /**
     * Without {@code --maven-repository}, a given Maven home has its repository found as the detected home has: from
     * its settings.xml, else beside it. A relative directory is made absolute.
     */
    @Test
    void aGivenMavenHomeHasItsOwnRepository(@TempDir Path temp) {
        // Writes a settings.xml whose localRepository names temp/y/repo, not a folder beside the
        // Maven home.
        CacheFixtures.write(temp.resolve("y/m2/settings.xml"), "<settings><localRepository>%s</localRepository></settings>".formatted(temp.resolve("y/repo")));
        CacheLocator locator = new CacheLocator();
        // Only Maven is autodetected.
        new CommandLine(locator).parseArgs("--autodetect", "MAVEN");
        DetectedCaches caches = locator.detect(context("Linux", Map.of()), logger());

        // A given Maven home gets the repository from its own settings.xml.
        assertEquals(List.of(temp.resolve("y/m2"), temp.resolve("y/repo")), roots(caches, "--maven-home", temp.resolve("y/m2").toString()));
        // The relative "m2" resolves against the JVM's working directory.
        Path relative = Path.of("m2").toAbsolutePath();
        // For this home the expected repository is "repository" below it.
        assertEquals(List.of(relative, relative.resolve("repository")), roots(caches, "--maven-home", "m2"));
        // An explicit --maven-repository replaces whatever the home would give.
        assertEquals(List.of(relative, temp), roots(caches, "--maven-home", "m2", "--maven-repository", temp.toString()));
    }

    /**
     * Parses the options into CacheDirectoryOptions and returns the paths of the roots it builds
     * from the detected caches. It supplies the platform key "linux" and keeps the roots in order.
     */
    private static List<Path> roots(DetectedCaches caches, String... options) {
        CacheDirectoryOptions directories = new CacheDirectoryOptions(FileSystems.getDefault());
        new CommandLine(directories).parseArgs(options);
        return directories.roots(caches, () -> "linux").stream().map(ContentRoot::path).toList();
    }

    private DetectedCaches detect(String osName, Map<String, String> env) {
        // A new locator with no options, so detect uses its defaults.
        return new CacheLocator().detect(context(osName, env), logger());
    }

    private CliContext context(String osName, Map<String, String> env) {
        Properties props = new Properties();
        props.setProperty("user.home", HOME.toString());
        props.setProperty("os.name", osName);
        props.setProperty("os.arch", "amd64");
        // The environment is the test's map, not System.getenv. The file system is the real
        // default one.
        return new CliContext(env, props, FileSystems.getDefault(), output());
    }

    private ConsoleLogger logger() {
        return new ConsoleLogger(output(), false);
    }

    private Console output() {
        // A new stream each call, all writing into the one shared buffer.
        PrintStream stream = new PrintStream(console, true, StandardCharsets.UTF_8);
        return new Console(stream, stream, CommandLine.Help.Ansi.OFF);
    }
}
