/*
 * Exercises the restore command end to end: each test first runs the store command to put an image
 * into a cache directory below the JUnit temporary directory, then runs restore into target roots
 * and checks the files, the console summary and the files written beside the restored caches. The
 * store and restore helpers pass the same --edge-dir and --output-dir paths under temp, so an
 * image written by one call is found by the next. store returns the trusted-entry count parsed
 * from its output, which later assertions use as the expected total. Other tests cover dry runs,
 * image-name fallback, refresh decisions, partial restores, Gradle project workspaces, timeouts
 * and worker wait limits.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.testing.CacheFixtures;
import com.torronix.develocity.artifactcache.testing.Cli;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestoreCommandTest {

    /**
     * Captures the count from the store summary line: for "Artifact cache: stored 11 trusted
     * entries out of 11", group 1 is 11, which store() parses as a long.
     */
    private static final Pattern STORED = Pattern.compile("Artifact cache: stored (\\d+) trusted");

    /**
     * JUnit gives each test method a fresh directory, and every path the tests use (source,
     * target, cache, out, dump) lives below it, so no test sees another's images.
     */
    @TempDir
    Path temp;

    /**
     * Round trip of a full fixture set. After one restore, every file in all five roots matches
     * the source: byte for byte, or by link target for symbolic links, and with the same
     * executable bit. A second restore into the now-populated roots must skip every entry.
     */
    @Test
    void restoresTheStoredFilesIntoEmptyRootsAndSkipsThemWhenPresent() throws IOException {
        CacheFixtures source = CacheFixtures.in(temp.resolve("source")).create();
        // A read-only directory comes back read-only, with its files.
        String readOnly = "caches/modules-2/files-2.1/org.example/lib/1.0/1a2b";
        // Set before store() so the image records the read-only mode, which the assertion after
        // the restore expects to find again on the target directory.
        Files.setPosixFilePermissions(source.gradleUserHome().resolve(readOnly), PosixFilePermissions.fromString("r-xr-xr-x"));
        // The trusted count from the store output; the restore summary must report this same
        // number as both tried and restored.
        long entries = store("main", source);
        // No create() here, unlike the source, so the restore starts from empty roots.
        CacheFixtures target = CacheFixtures.in(temp.resolve("target"));
        // Journals of the builds before the restore, which the post-restore steps clear.
        List<Path> journals = List.of(
            target.mavenHome().resolve(".develocity/maven/artifact-cache/journal-1"),
            target.npmCache().resolve(".develocity/npm/artifact-cache/journal-1"),
            target.pipCache().resolve(".develocity/pip/artifact-cache/journal-1"));
        // Written before the restore so the test can check afterwards that each journal directory
        // is gone and an .enable-file-journal marker sits beside it.
        journals.forEach(journal -> CacheFixtures.write(journal.resolve("journal-1.bin"), "12345678"));

        Cli.Result first = restore(target, "--image", "main");

        // The full CLI output is the assertion message, so a failure shows the log.
        assertEquals(0, first.exitCode(), first.output());
        // Source and target pairs for each of the five roots. The list equality catches files that
        // exist on only one side; the loop then compares each file the source lists.
        List<Path[]> roots = List.of(
            new Path[]{source.gradleUserHome(), target.gradleUserHome()}, new Path[]{source.mavenHome(), target.mavenHome()},
            new Path[]{source.npmCache(), target.npmCache()}, new Path[]{source.pipCache(), target.pipCache()},
            new Path[]{source.sonarHome(), target.sonarHome()});
        for (Path[] root : roots) {
            assertEquals(CacheFixtures.contents(root[0]), CacheFixtures.contents(root[1]), first.output());
            for (String file : CacheFixtures.contents(root[0])) {
                Path expected = root[0].resolve(file);
                Path actual = root[1].resolve(file);
                // Links are compared by their target path, since readAllBytes would follow the
                // link and read the file it points to.
                if (Files.isSymbolicLink(expected)) {
                    assertEquals(Files.readSymbolicLink(expected), Files.readSymbolicLink(actual), file);
                } else {
                    assertArrayEquals(Files.readAllBytes(expected), Files.readAllBytes(actual), file);
                    assertEquals(Files.isExecutable(expected), Files.isExecutable(actual), file);
                }
            }
        }
        // An explicit check that the wrapper launcher is executable, independent of the per-file
        // loop, which only requires source and target to agree.
        assertTrue(Files.isExecutable(target.gradleUserHome().resolve("wrapper/dists/gradle-8.5-bin/abc/gradle-8.5/bin/gradle")));
        assertEquals(PosixFilePermissions.fromString("r-xr-xr-x"), Files.getPosixFilePermissions(target.gradleUserHome().resolve(readOnly)));
        // With empty roots, every tried entry must be restored and none found missing, skipped or
        // failed. For example, 11 stored entries must give "11 ... tried" and "11 entries were
        // successfully restored".
        assertTrue(first.out().contains("- %s cache entries were tried to be restored from the cache:\n  - %s entries were successfully restored\n  - 0 entries were not found\n  - 0 entries were skipped\n  - 0 entries failed to be restored"
            .formatted(entries, entries)), first.output());
        assertTrue(first.out().contains("Artifact cache: restored %s trusted entries out of %s".formatted(entries, entries)), first.output());
        // The post-restore steps: the journal triggers of Maven, npm and pip, and the Gradle build logic registry.
        for (Path journal : journals) {
            // journal::toString supplies the failing path as the message, and is only evaluated on
            // failure.
            assertTrue(Files.isRegularFile(journal.resolveSibling(".enable-file-journal")), journal::toString);
            assertFalse(Files.exists(journal), journal::toString);
        }
        assertTrue(Files.isRegularFile(target.gradleUserHome().resolve(".develocity/artifact-cache/.enable-build-logic-registry")));

        // A second restore into the same target, which now holds every file.
        Cli.Result second = restore(target, "--image", "main");

        assertEquals(0, second.exitCode(), second.output());
        // Every entry is already present, so all are counted as skipped and none as restored or
        // not found.
        assertTrue(second.out().contains("  - 0 entries were successfully restored\n  - 0 entries were not found\n  - %s entries were skipped"
            .formatted(entries)), second.output());
    }

    /**
     * A dry run against roots that are mostly filled must count what it would download, without
     * touching any file.
     */
    @Test
    void dryRunCountsTheEntriesPresentAndChangesNothing() throws IOException {
        CacheFixtures source = CacheFixtures.in(temp.resolve("source")).create();
        long entries = store("main", source);
        // Half-present directories: one npm content entry and one Maven artifact version are missing.
        CacheFixtures target = CacheFixtures.in(temp.resolve("target")).create();
        // Removing one npm content file and one Maven version directory leaves two entries to
        // download. With 11 entries in the image, the expected report is 2 to download and 9
        // present.
        Files.delete(target.npmCache().resolve("_cacache/content-v2/sha512/aa/bb/ccdd"));
        deleteTree(target.mavenRepository().resolve("org/example/app/1.0"));
        // Records size, modification time and link flag for everything under temp except out, so
        // that any write, delete or touch by the dry run shows up in the later comparison.
        Map<String, String> before = snapshot();

        Cli.Result result = restore(target, "--image", "main", "--dry-run");

        assertEquals(0, result.exitCode(), result.output());
        // The expected counts: the image holds entries, 2 are to be downloaded, and the remaining
        // entries - 2 are present.
        assertTrue(result.out().contains("Restore dry-run completed:\n- cache refresh required: false\n- artifacts in image: %s\n- artifacts to download: 2\n- artifacts present: %s"
            .formatted(entries, entries - 2)), result.output());
        assertEquals(before, snapshot());
    }

    /**
     * Image names are tried in the order given: a name with no image falls through to the next
     * --image.
     */
    @Test
    void usesTheFirstImageNameThatHasAnImage() {
        CacheFixtures source = CacheFixtures.in(temp.resolve("source")).create();
        store("feature/x", source);
        CacheFixtures target = CacheFixtures.in(temp.resolve("target"));

        // With only the missing name, the dry run reports that no image was found and lists the
        // names it tried.
        Cli.Result none = restore(target, "--image", "nothing", "--dry-run");
        // "nothing" has no image, so the restore goes on to feature/x, which was written by the
        // store above.
        Cli.Result fallback = restore(target, "--image", "nothing", "--image", "feature/x");

        assertTrue(none.out().contains("Restore dry-run completed with no image found for images: nothing"), none.output());
        assertEquals(0, fallback.exitCode(), fallback.output());
        // The npm root serves as the sample that the fallback image's files arrived.
        assertEquals(CacheFixtures.contents(source.npmCache()), CacheFixtures.contents(target.npmCache()), fallback.output());
        assertTrue(fallback.out().contains("  - 1 image was successfully restored"), fallback.output());
    }

    /**
     * Image files in the cache directory start with the image name and a hyphen (the worker test
     * filters them by "main-"). A lookup that matched by prefix alone would therefore pick up
     * main-next for main, so this test requires no image to be found.
     */
    @Test
    void anImageNameDoesNotFindTheImagesOfLongerNamesItBegins() {
        CacheFixtures source = CacheFixtures.in(temp.resolve("source")).create();
        store("main-next", source);
        CacheFixtures target = CacheFixtures.in(temp.resolve("target"));

        Cli.Result result = restore(target, "--image", "main", "--dry-run");

        assertTrue(result.out().contains("Restore dry-run completed with no image found for images: main"), result.output());
    }

    /**
     * Three dry runs against one image: an explicit --refresh, an interval already exceeded, and
     * one not yet exceeded.
     */
    @Test
    void refreshIsRequiredOnRequestOrOnceTheImageIsOlderThanTheInterval() {
        CacheFixtures source = CacheFixtures.in(temp.resolve("source")).create();
        store("main", source);
        CacheFixtures target = CacheFixtures.in(temp.resolve("target"));

        Cli.Result requested = restore(target, "--image", "main", "--dry-run", "--refresh");
        // An interval of 1 ms has passed by the time the restore reads the image, so a refresh is
        // required; one hour has not passed since the earlier store, so the next run reports
        // false.
        Cli.Result old = restore(target, "--image", "main", "--dry-run", "--refresh-interval", "PT0.001S");
        Cli.Result fresh = restore(target, "--image", "main", "--dry-run", "--refresh-interval", "PT1H");

        assertTrue(requested.out().contains("- cache refresh required: true (Cache explicitly requested to be refreshed)\n"), requested.output());
        // The reason starts with a lowercase hyphenated label, then how long ago it was stored and
        // the interval formatted as 1ms. Further reasons may follow after a semicolon.
        assertTrue(Pattern.compile("- cache refresh required: true \\([a-z0-9-]+: stored \\S+ ago, refresh interval is 1ms(; [^)]+)?\\)\n")
            .matcher(old.out()).find(), old.output());
        assertTrue(fresh.out().contains("- cache refresh required: false\n"), fresh.output());
    }

    /**
     * The image lists entries that are gone from the cache: one npm content entry and one pip
     * entry are deleted from the cache directory before the restore.
     */
    @Test
    void aPartialRestoreDeletesTheNpmIndexAndReportsPip() throws IOException {
        CacheFixtures source = CacheFixtures.in(temp.resolve("source")).create();
        Path cache = temp.resolve("cache");
        // "base" stores the fixture contents first, so each later store adds only the one new file
        // as a new entry.
        store("base", source);
        // Each extra file is stored under a key of its own; the keys are told apart by storing them one at a time.
        CacheFixtures.write(source.npmCache().resolve("_cacache/content-v2/sha512/99/99/extra"), "tarball three");
        // newEntries returns only the keys this store added. The assertion below requires exactly
        // one per store, which pins down which key belongs to which extra file.
        List<Path> npmKey = newEntries(cache, () -> store("npm", source));
        CacheFixtures.write(source.pipCache().resolve("http-v2/f/f/f/f/f/9999.body"), "wheel body two");
        // Stored as "main", the image restored below. The source still holds the npm extra, so
        // "main" references both extra files.
        List<Path> pipKey = newEntries(cache, () -> store("main", source));
        assertEquals(List.of(1, 1), List.of(npmKey.size(), pipKey.size()));
        // Deleting the two entry files makes the restore count 2 entries as not found, while the
        // image still lists them.
        Files.delete(npmKey.get(0));
        Files.delete(pipKey.get(0));
        CacheFixtures target = CacheFixtures.in(temp.resolve("target"));

        Cli.Result result = restore(target, "--image", "main");

        assertEquals(0, result.exitCode(), result.output());
        Path index = target.npmCache().resolve("_cacache/index-v5");
        // The npm index is removed when any content-v2 entry was not restored, while the content
        // that was restored stays in place.
        assertFalse(Files.exists(index), result.output());
        assertTrue(Files.isRegularFile(target.npmCache().resolve("_cacache/content-v2/sha512/aa/bb/ccdd")), result.output());
        assertTrue(result.out().contains("Deleted npm index cache directory '%s' because 1 npm content-v2 entry was not restored fully (1 not found, 0 failed)"
            .formatted(index)), result.output());
        // For pip there is only a report; no pip directory is deleted.
        assertTrue(result.out().contains("pip cache was partially restored (1 not found, 0 failed); pip will re-fetch or rebuild the missing entries."), result.output());
        assertTrue(result.out().contains("  - 2 entries were not found"), result.output());
    }

    /**
     * A project that is registered under the Gradle user home has its build outputs and .gradle
     * directory stored as setup-cache entries, and the restore puts them back.
     */
    @Test
    void theProjectWorkspacesThatAGradleUserHomeRegistersAreStoredAndRestored() throws IOException {
        Path gradleUserHome = temp.resolve("gradle");
        Path project = temp.resolve("project");
        // The registry file names the project root, which is where the build outputs below are
        // looked for.
        CacheFixtures.write(gradleUserHome.resolve(".develocity/artifact-cache/project-registry/p.json"),
            "{\"rootPath\":\"%s\",\"includedBuilds\":[\"\"]}".formatted(project));
        // Per the assertions below, build and lib/build count as 2 gradle-build-artifacts entries
        // and .gradle as 1 gradle-project-cache entry, 3 in all.
        List<String> files = List.of("build/libs/app.jar", "lib/build/classes/A.class", ".gradle/8.5/checksums/x.bin");
        files.forEach(file -> CacheFixtures.write(project.resolve(file), file));
        // Every tool except Gradle is listed after --no-autodetect, and the counts below include
        // only Gradle entries.
        String[] options = {"--edge-dir", temp.resolve("cache").toString(), "--image", "w", "--gradle-user-home", gradleUserHome.toString(),
            "--no-autodetect", "MAVEN,NPM,PIP,PLAYWRIGHT,SONAR,CYPRESS", "--output-dir", temp.resolve("out").toString()};

        Cli.Result stored = Cli.run(CacheFixtures.args(List.of("store"), options));
        // The outputs are deleted so that the dry run sees all 3 entries as to be downloaded, and
        // the real restore must write them back.
        for (String directory : List.of("build", "lib/build", ".gradle")) {
            deleteTree(project.resolve(directory));
        }
        Cli.Result dryRun = Cli.run(CacheFixtures.args(List.of("restore", "--dry-run"), options));
        Cli.Result restored = Cli.run(CacheFixtures.args(List.of("restore"), options));
        // Storing again after the restore finds every entry already in the cache: 0 stored, all
        // existing.
        Cli.Result storedAgain = Cli.run(CacheFixtures.args(List.of("store"), options));

        assertTrue(stored.out().contains("- gradle-build-artifacts: 2 stored, 0 existing, 0 failed\n- gradle-project-cache: 1 stored"), stored.output());
        assertTrue(dryRun.out().contains("- artifacts in image: 3\n- artifacts to download: 3\n"), dryRun.output());
        assertTrue(restored.out().contains("Setup cache: restored 3 trusted entries out of 3"), restored.output());
        for (String file : files) {
            assertEquals(file, Files.readString(project.resolve(file)));
        }
        // Only the three top-level directories come back; no extra file appears in the project
        // root.
        assertEquals(List.of(".gradle", "build", "lib"), list(project).stream().map(path -> path.getFileName().toString()).sorted().toList());
        assertTrue(storedAgain.out().contains("- gradle-build-artifacts: 0 stored, 2 existing, 0 failed\n- gradle-project-cache: 0 stored, 1 existing"),
            storedAgain.output());
    }

    @Test
    void aTimeoutEndsInTheErrorReportWithNothingCounted() throws IOException {
        // An Edge that never answers: the connection is queued but never accepted. The key is found below user.home.
        CacheFixtures.write(temp.resolve("home/.gradle/develocity/keys.properties"), "127.0.0.1=test-key\n");
        // user.home is a JVM-wide property. The original value is saved so the finally block can
        // put it back for the tests that follow.
        String userHome = System.getProperty("user.home");
        CacheFixtures target = CacheFixtures.in(temp.resolve("target"));
        Cli.Result result;
        // A backlog of 1 on the loopback address with no accept call. The client's connection is
        // queued, but no response comes before the 1 s --timeout ends the command.
        try (ServerSocket edge = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("user.home", temp.resolve("home").toString());
            result = Cli.run(CacheFixtures.args(List.of("restore", "--edge", "http://127.0.0.1:" + edge.getLocalPort(),
                "--image", "main", "--timeout", "PT1S", "--output-dir", temp.resolve("out").toString()), target.options().toArray(String[]::new)));
        } finally {
            System.setProperty("user.home", userHome);
        }

        // A timeout is an error exit (1), unlike the missing-image and worker-wait cases, which
        // exit 0.
        assertEquals(1, result.exitCode(), result.output());
        assertTrue(result.err().contains("The restore command did not complete within 1.0s (--timeout)"), result.output());
        // The summary is still printed after the timeout, with every count at zero.
        assertTrue(result.out().contains("Restore completed with 0 cache operations in 0.0s (0 B downloaded):\n- 0 images were tried"), result.output());
        assertTrue(result.out().contains("- 0 cache entries were tried to be restored from the cache:\n  - 0 entries were successfully restored"), result.output());
        // The error report goes to every target, whether or not its directory exists.
        for (Path root : List.of(target.gradleUserHome(), target.mavenHome(), target.npmCache(), target.pipCache(), target.sonarHome())) {
            // The metrics file must exist under each root, even though the target fixtures were
            // never created.
            Properties metrics = new Properties();
            try (InputStream input = Files.newInputStream(root.resolve(".develocity/artifact-cache/restore/metrics.properties"))) {
                metrics.load(input);
            }
            assertEquals("Timed out", metrics.getProperty("Artifact Cache: Error"), metrics::toString);
            assertEquals("main", metrics.getProperty("Artifact Cache: Image name candidates"), metrics::toString);
            // Check-in never completed, so no feature took part.
            assertFalse(metrics.containsKey("ARTIFACT_CACHE") || metrics.containsKey("Artifact Cache: Restored artifacts"), metrics::toString);
        }
    }

    /**
     * With a single worker and a 1 ms wait limit, some operations wait too long and are counted as
     * failed. Both restore and store still exit 0, and the image written lists only what was
     * actually stored.
     */
    @Test
    void anOperationThatWaitsForAWorkerLongerThanTheMaxWaitTimeFailsAndTheOthersGoOn() throws IOException {
        CacheFixtures source = CacheFixtures.in(temp.resolve("source")).create();
        store("main", source);
        String[] oneWorker = {"--operation-concurrency", "1", "--max-wait-time", "PT0.001S"};
        // A separate cache directory, so the entries counted below are only those of this store
        // run.
        Path cache = temp.resolve("other");

        // The restore reads the image that store() wrote to the shared cache directory.
        Cli.Result restored = restore(CacheFixtures.in(temp.resolve("target")), CacheFixtures.args(List.of("--image", "main"), oneWorker));
        Cli.Result stored = Cli.run(CacheFixtures.args(List.of("store", "--edge-dir", cache.toString(), "--image", "main", "--output-dir",
            temp.resolve("out").toString(), "--debug-dump-image-directory", temp.resolve("dump").toString()), CacheFixtures.args(source.options(), oneWorker)));

        // Summing the two exit codes requires both of them to be 0.
        assertEquals(0, restored.exitCode() + stored.exitCode(), restored.output() + stored.output());
        assertTrue(restored.out().contains("failed to be restored ⚠️"), restored.output());
        assertTrue(restored.output().contains("for a worker, longer than the max wait time PT0.001S (--max-wait-time)"), restored.output());
        // At least one store category must report a non-zero failed count, while "0 existing"
        // holds because the cache directory starts empty.
        assertTrue(Pattern.compile("- \\S+: \\d+ stored, 0 existing, [1-9]\\d* failed").matcher(stored.out()).find(), stored.output());
        // The image holds the entries that were stored, and only those.
        List<String> entries = list(cache).stream().filter(Files::isRegularFile).map(entry -> entry.getFileName().toString()).filter(name -> !name.startsWith("main-")).toList();
        String image = Files.readString(list(temp.resolve("dump")).get(0));
        // Counts the occurrences of "key": in the dumped JSON. Splitting on it gives one more
        // piece than there are matches, so 7 keys give 8 pieces.
        assertEquals(entries.size(), image.split("\"key\":").length - 1, image);
        // Each stored entry's file name must appear in the image.
        entries.forEach(entry -> assertTrue(image.contains(entry), image));
    }

    /**
     * Stores the caches as the image {@code name} into the cache directory {@code cache} below the temporary directory.
     *
     * @return the number of artifact cache entries stored
     */
    private long store(String name, CacheFixtures caches) {
        // Every image goes into temp/cache, so any restore() in the same test finds it. The roots
        // of the given caches are appended after the command options.
        Cli.Result result = Cli.run(CacheFixtures.args(List.of("store", "--edge-dir", temp.resolve("cache").toString(), "--image", name,
            "--output-dir", temp.resolve("out").toString()), caches.options().toArray(String[]::new)));
        // Fails the test when store exits non-zero or the summary line is missing, so a caller
        // always gets a count.
        assertEquals(0, result.exitCode(), result.output());
        Matcher stored = STORED.matcher(result.out());
        assertTrue(stored.find(), result.output());
        return Long.parseLong(stored.group(1));
    }

    private Cli.Result restore(CacheFixtures target, String... options) {
        // Uses the same cache and output directories as store(). The test's options come before
        // the target's root options.
        List<String> args = new ArrayList<>(List.of("restore", "--edge-dir", temp.resolve("cache").toString(),
            "--output-dir", temp.resolve("out").toString()));
        args.addAll(List.of(options));
        return Cli.run(CacheFixtures.args(args, target.options().toArray(String[]::new)));
    }

    /**
     * The content entries that {@code store} adds to the cache directory, without the image.
     */
    private static List<Path> newEntries(Path cache, Runnable store) throws IOException {
        List<Path> before = list(cache);
        store.run();
        // Keeps the paths that were absent before the run and have no hyphen in their name. This
        // drops the new image file (image name, hyphen, suffix) and leaves only content entries.
        return list(cache).stream().filter(entry -> !before.contains(entry) && !entry.getFileName().toString().contains("-")).toList();
    }

    private static List<Path> list(Path directory) throws IOException {
        // Streams from Files.list hold a directory handle, so the stream is closed here after
        // toList has collected the paths.
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.toList();
        }
    }

    /**
     * Every path below the temporary directory, except the logs, with its size and modification time.
     */
    private Map<String, String> snapshot() throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(temp)) {
            // Paths under out are skipped because every run writes its logs there. The value joins
            // size, modification time and link flag, so a rewrite or touch changes it.
            paths.filter(path -> !path.startsWith(temp.resolve("out"))).forEach(path -> files.put(temp.relativize(path).toString(),
                path.toFile().length() + " " + path.toFile().lastModified() + " " + Files.isSymbolicLink(path)));
        }
        return files;
    }

    private static void deleteTree(Path directory) throws IOException {
        try (Stream<Path> paths = Files.walk(directory)) {
            // A path sorts after its own prefix, so the reverse order puts children before their
            // parents, and each directory is already empty when it is deleted.
            for (Path path : paths.sorted((a, b) -> b.compareTo(a)).toList()) {
                Files.delete(path);
            }
        }
    }
}
