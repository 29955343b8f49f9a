/*
 * Checks the metrics.properties that a restore writes below each present tool root, and the Gradle
 * init script and Maven Groovy script installed to read it. The test stores an image as feature/x,
 * then restores with a missing name first. It compares the full key-value set of the npm root's
 * metrics, taking run-dependent values (durations, refresh reason, version, download size) from
 * the CLI output or matching them by pattern. The helpers read a root's file into a sorted map and
 * pull captured groups out of text.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.testing.CacheFixtures;
import com.torronix.develocity.artifactcache.testing.Cli;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestoreMetricsWriterTest {

    /**
     * Accepts the three duration forms, for example 250ms, 1.5s or 2m 3s.
     */
    private static final String DURATION = "\\d+ms|\\d+\\.\\ds|\\d+m \\d+s";

    @TempDir
    Path temp;

    @Test
    void writesTheRunsMetricsForThePresentTargetsAndTheInjectionScripts() throws IOException {
        CacheFixtures source = CacheFixtures.in(temp.resolve("source")).create();
        Cli.Result store = Cli.run(CacheFixtures.args(List.of("store", "--edge-dir", temp.resolve("cache").toString(),
            "--image", "feature/x", "--output-dir", temp.resolve("out").toString()), source.options().toArray(String[]::new)));
        assertEquals(0, store.exitCode(), store.output());
        // The Maven home path goes into a Groovy string and a regular-expression replacement.
        CacheFixtures target = CacheFixtures.in(temp.resolve("it's $HOME"));
        // Never created, so the Playwright browsers target has no directory and must get no
        // metrics file.
        Path playwright = temp.resolve("no-playwright");

        // "nothing" has no image, so feature/x is used. The 1 ms interval makes the metrics carry
        // an "Image refreshed" reason.
        Cli.Result result = Cli.run(CacheFixtures.args(List.of("restore", "--edge-dir", temp.resolve("cache").toString(),
                "--image", "nothing", "--image", "feature/x", "--refresh-interval", "PT0.001S", "--playwright-browsers", playwright.toString(),
                "--output-dir", temp.resolve("out").toString()), target.options().toArray(String[]::new)));

        assertEquals(0, result.exitCode(), result.output());
        Map<String, String> metrics = metrics(target.npmCache());
        // Values that vary by run are removed after their shape is checked, so the rest of the map
        // can be compared exactly.
        assertTrue(metrics.remove("Artifact Cache: Restore wall-clock duration").matches(DURATION), result.output());
        assertTrue(metrics.remove("Artifact Cache: Restore serial time").matches(DURATION), result.output());
        assertTrue(metrics.remove("Artifact Cache: Image refreshed").matches("[a-z0-9-]+: stored \\S+ ago, refresh interval is 1ms(; .+)?"), result.output());
        // The image names appear with the slash turned into an underscore (feature_x), except
        // under "Plain image name". The restored count must equal the trusted count that store
        // printed.
        assertEquals(new TreeMap<>(Map.ofEntries(
            Map.entry("Artifact Cache: CLI app version", find("Develocity Artifact Cache CLI version: (.+)", result.out())),
            Map.entry("Artifact Cache: Edge", "unknown"),
            Map.entry("Artifact Cache: Image name candidates", "nothing, feature_x"),
            Map.entry("Artifact Cache: Plain image name", "feature/x"),
            Map.entry("Artifact Cache: Image name", "feature_x"),
            Map.entry("ARTIFACT_CACHE", ""),
            Map.entry("Artifact Cache: Restore download size", find("\\(([^(]+) downloaded\\)", result.out())),
            Map.entry("Artifact Cache: Restored artifacts", find("Artifact cache: stored (\\d+) trusted", store.out())),
            Map.entry("Artifact Cache: Missing artifacts", "0"),
            Map.entry("Artifact Cache: Failed artifacts", "0"),
            Map.entry("SETUP_CACHE", ""),
            Map.entry("Setup Cache: Restore download size", "0 B"),
            Map.entry("Setup Cache: Restore serial time", "0ms"),
            Map.entry("Setup Cache: Restored artifacts", "0"),
            Map.entry("Setup Cache: Missing artifacts", "0"),
            Map.entry("Setup Cache: Failed artifacts", "0"))), metrics);

        // Every other present tool root must hold the same metrics as the npm root.
        Map<String, String> written = metrics(target.npmCache());
        for (Path root : List.of(target.gradleUserHome(), target.mavenHome(), target.pipCache(), target.sonarHome())) {
            assertEquals(written, metrics(root), root::toString);
        }
        // The repository is no tool home, and a tool without a directory gets no metrics while others have one.
        assertFalse(Files.exists(metricsFile(target.mavenRepository())), result.output());
        assertFalse(Files.exists(metricsFile(playwright)), result.output());

        // The Gradle init script must be a byte-for-byte copy of the classpath resource.
        try (InputStream template = getClass().getClassLoader().getResourceAsStream("gradle-inject-restore-metrics.gradle")) {
            assertEquals(new String(template.readAllBytes(), StandardCharsets.UTF_8),
                Files.readString(target.gradleUserHome().resolve("init.d/develocity-inject-restore-metrics.gradle")));
        }
        String mavenScript = Files.readString(target.mavenHome().resolve(".develocity/custom-user-data/DevelocityInjectRestoreMetrics.groovy"));
        // The Maven script embeds the metrics path in a single-quoted Groovy string. The
        // apostrophe of "it's" must therefore appear escaped as \', while $HOME stays literal.
        assertTrue(mavenScript.contains("new File('%s/.develocity/artifact-cache/restore/metrics.properties')"
            .formatted(target.mavenHome().toString().replace("'", "\\'"))), mavenScript);
    }

    private static Path metricsFile(Path root) {
        return root.resolve(".develocity/artifact-cache/restore/metrics.properties");
    }

    private static Map<String, String> metrics(Path root) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(metricsFile(root))) {
            properties.load(input);
        }
        Map<String, String> metrics = new TreeMap<>();
        // Properties stores Objects, so keys and values are cast. The TreeMap keeps failure
        // messages in sorted order.
        properties.forEach((key, value) -> metrics.put((String) key, (String) value));
        return metrics;
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Fails the test when there is no match, so callers always get group 1.
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }
}
