/*
 * Runs a whole store and restore cycle against a local ServerStandIn that the test starts on a
 * free port. A CacheClient for the Edge, built as the commands build it, stores the Gradle and
 * Maven fixture caches, stores them again to see every entry reported as existing, and restores
 * them into a fresh target whose contents must match the source. The restore record writer then
 * writes one record per tool root, and assertRecord compares each record's fingerprints with the
 * restored files. Deleting a single stored entry file, and then asking for an image name that was
 * never stored, checks how 404 answers are counted. All client output goes into the console
 * buffer, which assertion messages print; the server is stopped in finally.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeySource;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.RestoreSession;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.RestoreSession.RestoreOutcome;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.StoreSession;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.StoreSession.StoreOutcome;
import com.torronix.develocity.artifactcache.obfuscated.archive.RefreshPolicy;
import com.torronix.develocity.artifactcache.obfuscated.archive.RestoreTargets;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.connection.EdgeConnector;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;
import com.torronix.develocity.artifactcache.obfuscated.digest.PathFingerprint;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CompositeContentSource;
import com.torronix.develocity.artifactcache.obfuscated.discovery.GradleUserHomeDiscovery;
import com.torronix.develocity.artifactcache.obfuscated.discovery.MavenDiscovery;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionFactory;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordPaths;
import com.torronix.develocity.artifactcache.testing.CacheFixtures;
import com.torronix.enterprise.cli.Console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;
import standin.server.ServerStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Behind the check-in, which the stand-in refuses: the client that {@code CacheClient.create} builds for an Edge,
 * with the product's verifier, stores caches into the server stand-in and restores them from it, and the restore
 * command's record writer describes that Edge-served restore.
 */
class EdgeRoundTripTest {

    /**
     * Holds the server's storage and the source, target, partial and none fixture directories.
     */
    @TempDir
    Path temp;

    /**
     * Both streams of the Console write into this buffer; assertions pass console::toString, so
     * the client's log appears when a count is wrong.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final ConsoleLogger logger = new ConsoleLogger(
        new Console(new PrintStream(console, true, StandardCharsets.UTF_8), new PrintStream(console, true, StandardCharsets.UTF_8), CommandLine.Help.Ansi.OFF),
        false);

    @Test
    void storesIntoTheStandInAndRestoresFromIt() throws IOException {
        Path storage = temp.resolve("storage");
        ServerStandIn standIn = new ServerStandIn(storage);
        // Port 0 lets the system choose a free port; start returns the port actually bound, which
        // goes into the Edge URL.
        String url = "http://127.0.0.1:" + standIn.start(0);
        // Only the source is filled by create(); every restore target starts from CacheFixtures.in
        // alone.
        CacheFixtures source = CacheFixtures.in(temp.resolve("source")).create();
        try (CacheClient client = edgeClient(url)) {
            StoreSession stored = client.openStore("image", scan(source));
            long entries = count(stored, StoreOutcome.STORED);
            // More than one content entry must be stored, so a run that stores nothing or a single
            // file does not pass.
            assertTrue(entries > 1, console::toString);
            assertEquals(0, count(stored, StoreOutcome.FAILED), console::toString);
            assertAllTrusted(stored);

            // The existence check finds every entry, so a second store uploads only a new image.
            StoreSession again = client.openStore("image", scan(source));
            // The counts exclude the image entry, so every content entry from the first store must
            // come back EXISTING and none STORED.
            assertEquals(entries, count(again, StoreOutcome.EXISTING));
            assertEquals(0, count(again, StoreOutcome.STORED));

            CacheFixtures target = CacheFixtures.in(temp.resolve("target"));
            // Nothing is stored under "other", so the only key that can match is "image".
            RestoreSession restored = restore(client, target, "other", "image");
            assertEquals("image", restored.matchedKey().orElseThrow());
            // Each cache root must hold the same files with the same contents as the source.
            assertEquals(CacheFixtures.contents(source.gradleUserHome()), CacheFixtures.contents(target.gradleUserHome()));
            assertEquals(CacheFixtures.contents(source.mavenRepository()), CacheFixtures.contents(target.mavenRepository()));
            assertAllTrusted(restored);

            // A fixed instant keeps the record's createdAt the same on every run.
            new RestoreRecordWriter(logger).writeRestoreRecords(restored, client.edge(), targets(target), Instant.parse("2024-05-01T10:00:00Z"));
            // Gradle's artifacts are checked below caches/modules-2 and Maven's below the
            // repository, while each record file sits under its tool root.
            assertRecord(target.gradleUserHome(), url, target.gradleUserHome().resolve("caches/modules-2"));
            assertRecord(target.mavenHome(), url, target.mavenRepository());

            // An entry the Edge no longer holds answers 404 and counts as not found; the others are restored.
            try (Stream<Path> files = Files.list(storage)) {
                // Removes the first stored file whose name does not start with "image-", which
                // leaves the image files in place and takes away exactly one content entry.
                Files.delete(files.filter(file -> !file.getFileName().toString().startsWith("image-")).findFirst().orElseThrow());
            }
            RestoreSession partial = restore(client, CacheFixtures.in(temp.resolve("partial")), "image");
            assertEquals(1, count(partial, RestoreOutcome.NOT_FOUND));
            // entries comes from the first store, so every other entry must still be restored.
            assertEquals(entries - 1, count(partial, RestoreOutcome.RESTORED));

            // No image of any name asked for: lookup-latest answers 404.
            RestoreSession none = restore(client, CacheFixtures.in(temp.resolve("none")), "unknown");
            // This count is of the image kind, unlike the count helpers, which count content
            // entries only.
            assertEquals(1, none.count(ContentEntryKind.IMAGE_ENTRY, RestoreOutcome.NOT_FOUND));
            assertFalse(none.matchedKey().isPresent());
        } finally {
            standIn.stop();
        }
    }

    /**
     * The record of a tool lists the fingerprints of the artifact files restored below {@code artifacts}.
     */
    private static void assertRecord(Path toolRoot, String url, Path artifacts) throws IOException {
        // path returns a missing node instead of null, so a record file without "record" or "edge"
        // fails the uri comparison rather than throwing.
        JsonNode record = new ObjectMapper().readTree(RestoreRecordPaths.create().recordFile(toolRoot).toFile()).path("record");
        assertEquals(url, record.path("edge").path("uri").asText());
        List<Long> expected;
        try (Stream<Path> files = Files.walk(artifacts)) {
            // Fingerprints of every regular file below artifacts, sorted ascending to match the
            // order the record keeps.
            expected = files.filter(Files::isRegularFile).map(PathFingerprint::fingerprint).sorted().toList();
        }
        List<Long> listed = new ArrayList<>();
        record.path("artifacts").forEach(node -> listed.add(node.asLong()));
        // Without this check, an empty list in both places would pass the comparison.
        assertFalse(expected.isEmpty());
        assertEquals(expected, listed);
    }

    private CacheClient edgeClient(String url) {
        // As the commands build it for --edge: the Edge from its address, the key of its host, the product's verifier.
        EdgeConnector connector = new EdgeConnector(AccessKeySource.fromValue("127.0.0.1=test-key").toRegistry(), new FeedbackReporter(logger), false);
        CacheOptions options = new CacheOptions();
        // Parsing no arguments gives the options their default values.
        new CommandLine(options).parseArgs();
        return CacheClient.create(connector.directEdge(ConnectionFactory.parse(url)), "test-key", options, new EntitlementVerifier(), logger, Clock.systemUTC(), false);
    }

    /**
     * The Gradle and Maven caches, scanned by the scanners the store command uses for them.
     */
    private ContentSelectors scan(CacheFixtures fixtures) {
        return new CompositeContentSource(List.of(
            GradleUserHomeDiscovery.create(fixtures.gradleUserHome(), CacheFeatures.all(), null, logger),
            new MavenDiscovery(fixtures.mavenHome(), fixtures.mavenRepository(), logger))).collectContent();
    }

    /**
     * The same three roots, Gradle user home, Maven home and Maven repository, serve both the
     * restore and the record writer.
     */
    private RestoreTargets targets(CacheFixtures fixtures) {
        return new RestoreTargets(List.of(ContentRoot.forGradleUserHome(fixtures.gradleUserHome()), ContentRoot.forMavenM2(fixtures.mavenHome()),
            ContentRoot.forMavenRepository(fixtures.mavenRepository())), logger);
    }

    private RestoreSession restore(CacheClient client, CacheFixtures fixtures, String... images) {
        return client.openRestore(List.of(images), targets(fixtures), RefreshPolicy.create(false, null, null, null, null, Clock.systemUTC()), CacheFeatures.all());
    }

    /**
     * Content entries only, without the image; the fixtures hold no setup cache content.
     */
    private static long count(StoreSession session, StoreOutcome outcome) {
        return session.count(ContentEntryKind.ARTIFACT_CACHE_ENTRY, outcome);
    }

    private static long count(RestoreSession session, RestoreOutcome outcome) {
        return session.count(ContentEntryKind.ARTIFACT_CACHE_ENTRY, outcome);
    }

    /**
     * The stand-in applies the trusted class to every entry, and the client reads it from the trust header.
     */
    private static void assertAllTrusted(CacheClient.TransferStats session) {
        CacheClient.ClassificationCounts counts = session.classify(ContentEntryKind.ARTIFACT_CACHE_ENTRY);
        // More than one classified entry is required, so a run with no classification does not
        // pass trivially.
        assertTrue(counts.classified() > 1);
        // Every classified entry must be counted as trusted.
        assertEquals(counts.classified(), counts.trusted());
    }
}
