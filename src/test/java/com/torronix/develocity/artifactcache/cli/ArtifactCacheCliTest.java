/*
 * Drives the CLI in two ways: in process through Cli.run for help, version and usage errors, and
 * as child JVMs for a full restore whose log and JFR files are inspected afterwards. assertFails
 * gives every failing run the same extra arguments, then checks for a nonzero exit and the
 * expected text on stderr. runChild launches the current java executable with the test classpath
 * and redirects the temporary directory and user home into the test directory. The quiet run's
 * files are then found under that temporary directory, and the verbose run's under --output-dir.
 */
package com.torronix.develocity.artifactcache.cli;

import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.events.BuildInfo;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreEvent;
import com.torronix.develocity.artifactcache.testing.CacheFixtures;
import com.torronix.develocity.artifactcache.testing.Cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start of the CLI as a new user meets it: help and version, usage errors, and the log and event files of a run.
 */
class ArtifactCacheCliTest {

    /**
     * Reported both when no location option is given and when two are given; the timeout test also
     * checks that it is absent when a timeout rule fails first.
     */
    private static final String LOCATION_REQUIRED = "Exactly one of --server, --edge and --edge-dir is required";

    /**
     * A fresh directory per test; it serves as edge dir, output dir, working directory and home of
     * the child JVMs.
     */
    @TempDir
    Path dir;

    @Test
    void helpAndVersionListCommandsAndOptions() {
        // Only the presence of the two command names in stdout is checked, not the layout of the
        // help text.
        Cli.Result help = Cli.run("--help");
        assertEquals(0, help.exitCode(), help.output());
        assertTrue(help.out().contains("restore") && help.out().contains("store"), help.out());

        Cli.Result version = Cli.run("--version");
        assertEquals(0, version.exitCode(), version.output());
        // strip removes the trailing line break, so the printed version must equal the loader's
        // version exactly.
        assertEquals(VersionLoader.version().orElseThrow(), version.out().strip());

        Cli.Result restoreHelp = Cli.run("restore", "--help");
        assertEquals(0, restoreHelp.exitCode(), restoreHelp.output());
        // The pattern needs whitespace before the option and '=' or whitespace after it, so
        // "--edge" cannot be found inside "--edge-dir" and "--events" is not matched by a longer
        // name.
        for (String option : List.of("--server", "--edge", "--edge-dir", "--image", "--timeout", "--verbose", "--output-dir", "--events")) {
            assertTrue(Pattern.compile("\\s" + option + "[=\\s]").matcher(restoreHelp.out()).find(), option + " missing from:\n" + restoreHelp.out());
        }
    }

    /**
     * Exactly one location is required (none and two both fail), and of several broken rules the first is reported:
     * the timeouts are checked before the location.
     */
    @Test
    void invalidOptionsFailWithTheirMessage() {
        assertFails(LOCATION_REQUIRED, "restore", "--image", "x");
        // Two locations fail with the same message as none.
        assertFails(LOCATION_REQUIRED, "restore", "--image", "x", "--server", "https://server.invalid", "--edge-dir", dir.toString());
        // Here the location is valid, so the zero timeout is the first broken rule; the message
        // includes the Duration text PT0S.
        assertFails("--timeout has to be positive but was PT0S", "restore", "--edge-dir", dir.toString(), "--image", "x", "--timeout", "PT0S");

        // No location and both timeouts zero: three rules are broken at once.
        Cli.Result both = assertFails("--timeout has to be positive", "restore", "--image", "x", "--timeout", "PT0S", "--operation-timeout", "PT0S");
        // Only the first violation is reported, so neither the operation timeout nor the missing
        // location may appear on stderr.
        assertFalse(both.err().contains("--operation-timeout") || both.err().contains(LOCATION_REQUIRED), both.err());

        // No arguments at all: the run fails before any option of a command is checked.
        Cli.Result noCommand = Cli.run();
        assertNotEquals(0, noCommand.exitCode());
        assertTrue(noCommand.err().contains("Missing required command"), noCommand.err());
    }

    private Cli.Result assertFails(String message, String... args) {
        // Every failing run also gets autodetection turned off and an output directory inside the
        // test directory, so the result does not depend on what autodetection would find.
        Cli.Result result = Cli.run(CacheFixtures.args(List.of(args), "--no-autodetect", CacheFixtures.NO_AUTODETECT, "--output-dir", dir.resolve("out").toString()));
        assertNotEquals(0, result.exitCode(), result.output());
        // The whole output is shown when the expected message is missing.
        assertTrue(result.err().contains(message), "expected '" + message + "' in:\n" + result.output());
        return result;
    }

    /**
     * The JFR recording is written when the JVM exits, so these runs are child JVMs. Without {@code --output-dir} the
     * files go to the temporary directory; {@code --verbose} logs at debug level.
     */
    @Test
    void runLeavesLogAndEventFiles() throws Exception {
        String version = VersionLoader.version().orElseThrow();
        Path edgeDir = Files.createDirectories(dir.resolve("edge"));
        // Passed to the child as java.io.tmpdir, so files written to the default location land
        // inside the test directory.
        Path tmp = Files.createDirectories(dir.resolve("tmp"));
        Path out = dir.resolve("out");

        // No --output-dir, so the log and the recording must appear in tmp.
        String quiet = runChild(tmp, "restore", "--edge-dir", edgeDir.toString(), "--image", "x", "--events");
        assertTrue(quiet.contains("CLI version: " + version), quiet);
        // logFile looks in tmp/artifact-cache; the spaces around DEBUG match the level field of a
        // log line, not the word elsewhere.
        assertFalse(Files.readString(logFile(tmp)).contains(" DEBUG "), "debug lines without --verbose");
        // Exactly one recording, directly in tmp.
        assertEquals(1, jfrFiles(tmp).size(), "recording in the temporary directory");

        // Same tmp as before, but with --output-dir the files go to out, so the first run's
        // recording in tmp is not counted below.
        String verbose = runChild(tmp, "restore", "--edge-dir", edgeDir.toString(), "--image", "x", "--verbose", "--events", "--output-dir", out.toString());
        assertTrue(verbose.contains("CLI version: " + version), verbose);
        assertTrue(Files.readString(logFile(out)).contains(" DEBUG "), "debug lines with --verbose");

        List<Path> recordings = jfrFiles(out);
        assertEquals(1, recordings.size(), recordings.toString());
        // The file is complete only because the child JVM has exited; readAllEvents parses every
        // event in it.
        List<RecordedEvent> events = RecordingFile.readAllEvents(recordings.get(0));
        // The restore event must carry the image name given with --image.
        RecordedEvent restore = events.stream().filter(event -> event.getEventType().getName().equals(RestoreEvent.NAME)).findFirst().orElseThrow();
        assertEquals("x", restore.getString("primaryImageName"));
        assertTrue(events.stream().anyMatch(event -> event.getEventType().getName().equals(BuildInfo.NAME)
            && version.equals(event.getString("version"))), "BuildInfo with the version");
    }

    /**
     * Runs ArtifactCacheCli's main in a new JVM from the same java executable and classpath, with
     * the options appended after the given arguments, and returns the combined stdout and stderr;
     * the run must finish within 60 seconds and exit with 0.
     */
    private String runChild(Path tmp, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
            ProcessHandle.current().info().command().orElseThrow(),
            "-Djava.io.tmpdir=" + tmp,
            "-Duser.home=" + dir.resolve("home"),
            "-cp", System.getProperty("java.class.path"),
            ArtifactCacheCli.class.getName()));
        command.addAll(List.of(args));
        command.addAll(List.of("--no-autodetect", CacheFixtures.NO_AUTODETECT));
        // stderr is merged into stdout, so a single stream has to be drained.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe
        // while the test waits for it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    /**
     * Returns the first .log file in outputDir/artifact-cache; fails if the directory is missing
     * or holds no log.
     */
    private static Path logFile(Path outputDir) throws IOException {
        try (Stream<Path> files = Files.list(outputDir.resolve("artifact-cache"))) {
            return files.filter(file -> file.toString().endsWith(".log")).findFirst().orElseThrow();
        }
    }

    /**
     * Lists only direct children, not subdirectories; the try closes the directory stream.
     */
    private static List<Path> jfrFiles(Path directory) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(file -> file.toString().endsWith(".jfr")).toList();
        }
    }
}
