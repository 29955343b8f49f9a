/*
 * Runs the store command against fixture caches plus one generated Gradle API jar, then checks
 * what lands in the store directory: entry files under stable keys, and one image file per run
 * whose name starts with "ci-". The files helper splits the directory into images and entries by
 * that prefix, and store() passes the shared --edge-dir, the image name ci and the output
 * directory. The tests cover repeated stores, a missing root, and the JSON image dump written by
 * both store and a dry-run restore.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.testing.CacheFixtures;
import com.torronix.develocity.artifactcache.testing.Cli;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoreCommandTest {

    @TempDir
    Path temp;

    @Test
    void storesEveryEntryOnceAndWritesANewerImageOnEachRun() throws IOException {
        CacheFixtures caches = cachesWithSetupContent();
        Path store = temp.resolve("store");

        Cli.Result first = store(store, caches.options());

        assertEquals(0, first.exitCode(), first.output());
        // Gradle: 2 module versions, 1 wrapper distribution, 1 generated jar; Maven: 2 versions; npm: 2 contents
        // and the index; pip: 2 files; Sonar: 1 plugin.
        List<String> entries = files(store, false);
        // The image files, separate from the entries.
        List<String> firstImage = files(store, true);
        assertEquals(1, firstImage.size(), first.output());
        // The 12 entry files are the 11 artifact-cache entries plus the 1 setup-cache entry,
        // matching the two summary lines below.
        assertEquals(12, entries.size(), first.output());
        assertTrue(first.out().contains("Artifact cache: stored 11 trusted entries out of 11"), first.output());
        assertTrue(first.out().contains("Setup cache: stored 1 trusted entry out of 1"), first.output());
        assertTrue(first.out().contains("- maven-dependency: 2 stored, 0 existing, 0 failed"), first.output());
        assertTrue(first.out().contains("- npm-content-v2: 2 stored, 0 existing, 0 failed"), first.output());

        Cli.Result second = store(store, caches.options());

        assertEquals(0, second.exitCode(), second.output());
        // Entry keys are the same on the second run, so nothing new is written for unchanged
        // content.
        assertEquals(entries, files(store, false), "the same entries, under the same keys");
        List<String> images = files(store, true);
        assertEquals(2, images.size(), second.output());
        // Images are sorted by name, so the first image staying at index 0 means the second run's
        // image name sorts after it.
        assertEquals(firstImage.get(0), images.get(0), "the newer image sorts after the first");
        assertTrue(second.out().contains("- gradle-wrapper: 0 stored, 1 existing, 0 failed"), second.output());
        assertTrue(second.out().contains("- pip-http-v2: 0 stored, 2 existing, 0 failed"), second.output());
        // Only the image itself is stored again.
        assertEquals(List.of("- manifest-image: 1 stored, 0 existing, 0 failed"), second.out().lines()
            .filter(line -> line.startsWith("- ") && !line.contains(": 0 stored, "))
            .toList(), second.output());
    }

    @Test
    void aMissingDirectoryStoresNothingForItsRootAndTheOthersAllTheSame() throws IOException {
        CacheFixtures caches = cachesWithSetupContent();
        List<String> options = new ArrayList<>(caches.options());
        // Replaces the value after --npm-cache with a path that does not exist.
        options.set(options.indexOf("--npm-cache") + 1, temp.resolve("no-npm-here").toString());
        Path store = temp.resolve("store");

        Cli.Result result = store(store, options);

        assertEquals(0, result.exitCode(), result.output());
        assertFalse(result.out().contains("npm-"), result.output());
        // 11 artifact entries minus the 3 npm ones leaves 8; adding the setup entry gives the 9
        // files checked below.
        assertTrue(result.out().contains("Artifact cache: stored 8 trusted entries out of 8"), result.output());
        assertEquals(9, files(store, false).size(), result.output());
        assertEquals(1, files(store, true).size(), result.output());
    }

    @Test
    void theImageThatAStoreWritesAndARestoreFindsIsDumpedAsJson() throws IOException {
        CacheFixtures caches = cachesWithSetupContent();
        Path store = temp.resolve("store");

        // The extra option is appended to the caches' options, and the resulting array is wrapped
        // as the list that store() takes.
        Cli.Result stored = store(store, List.of(CacheFixtures.args(caches.options(), "--debug-dump-image-directory", temp.resolve("d1").toString())));
        Cli.Result restored = Cli.run(CacheFixtures.args(List.of("restore", "--edge-dir", store.toString(), "--image", "ci", "--dry-run",
            "--output-dir", temp.resolve("out").toString(), "--debug-dump-image-directory", temp.resolve("d2").toString()), caches.options().toArray(String[]::new)));

        assertEquals(0, stored.exitCode() + restored.exitCode(), stored.output() + restored.output());
        // Dump files are named after the image file with .json appended.
        String image = files(store, true).get(0) + ".json";
        String json = Files.readString(temp.resolve("d1").resolve(image));
        assertTrue(json.contains("\"cacheEntries\":{\"GRADLE_USER_HOME\":{") && json.contains("\"maven-dependency\":{"), json);
        // The restore finds the same image and must dump JSON identical to what the store wrote.
        assertEquals(json, Files.readString(temp.resolve("d2").resolve(image)));
    }

    private CacheFixtures cachesWithSetupContent() {
        CacheFixtures caches = CacheFixtures.in(temp.resolve("caches")).create();
        // A file in the generated-gradle-jars directory, which store counts as the one setup-cache
        // entry.
        CacheFixtures.write(caches.gradleUserHome().resolve("caches/8.5/generated-gradle-jars/gradle-api-8.5.jar"), "api");
        return caches;
    }

    private Cli.Result store(Path store, List<String> options) {
        return Cli.run(CacheFixtures.args(List.of("store", "--edge-dir", store.toString(), "--image", "ci",
            "--output-dir", temp.resolve("out").toString()), options.toArray(String[]::new)));
    }

    /**
     * The images ({@code ci-<suffix>}) or the other entries of the store directory, by name.
     */
    private static List<String> files(Path store, boolean images) throws IOException {
        try (Stream<Path> files = Files.list(store)) {
            // Keeps the names whose "ci-" prefix matches the images flag, sorted so that runs
            // compare by position.
            return files.filter(Files::isRegularFile)
                .map(file -> file.getFileName().toString())
                .filter(name -> name.startsWith("ci-") == images)
                .sorted()
                .toList();
        }
    }
}
