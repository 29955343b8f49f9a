/*
 * Checks how the Edge client reacts to a rejected upload, a 404 download that stays open, and a
 * missing or too old Edge version, using an Armeria server on a free loopback port. The server
 * serves every path under /artifact-cache/. It reads edgeVersion on every request, so a test can
 * change the X-Edge header between calls. It also counts every request in requests and completes
 * downloadEnded when a download response ends. Each test gets a client from CacheClient.create in
 * startEdge, and stopEdge closes the client before it stops the server.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpResponseWriter;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.ResponseHeadersBuilder;
import com.linecorp.armeria.server.Server;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.RestoreSession.RestoreOutcome;
import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.StoreSession.StoreOutcome;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.ClientIdentity;
import com.torronix.develocity.artifactcache.obfuscated.connection.ResolvedEdge;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.discovery.GradleUserHomeDiscovery;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeBuilder;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.operations.RestoreOperations;
import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionFactory;
import com.torronix.develocity.artifactcache.testing.CacheFixtures;
import com.torronix.enterprise.cli.Console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Edge client's handling of answers the server stand-in never gives: a 413 to an upload, and an Edge version
 * that is missing or too old. A small Edge in the test gives them; the client is built as {@code CacheClient.create}
 * builds it, and check-in is skipped.
 */
class EdgeCacheClientTest {

    /**
     * JUnit gives each test a new directory here; the fixtures, the restore targets and the
     * download target all go under it.
     */
    @TempDir
    Path temp;

    /**
     * Counts every request the handler sees, check-existence calls included, so a test can prove
     * that a closed client sends nothing more.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Sent as the X-Edge header on every answer, and left out while it is null. It starts at
     * 2.4.0, the minimum named by the message in theEdgeVersionIsCheckedOnEveryAnswer.
     */
    private final AtomicReference<String> edgeVersion = new AtomicReference<>("2.4.0");
    /**
     * Completed by the handler when a streamed download ends, whether the client aborted it or it
     * ended in any other way.
     */
    private final CompletableFuture<Void> downloadEnded = new CompletableFuture<>();
    /**
     * Both console streams write into this one buffer, so a test can search warnings and errors
     * together.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Ansi.OFF keeps escape codes out of the buffer, so the contains checks match plain text.
     */
    private final ConsoleLogger logger = new ConsoleLogger(
        new Console(new PrintStream(console, true, StandardCharsets.UTF_8), new PrintStream(console, true, StandardCharsets.UTF_8), CommandLine.Help.Ansi.OFF),
        false);
    /**
     * Started on port 0 in startEdge, so the OS picks a free port, which is read back with
     * activeLocalPort.
     */
    private Server edge;
    private ResolvedEdge resolved;
    /**
     * Built fresh for each test and closed in stopEdge.
     */
    private CacheClient client;

    @BeforeEach
    void startEdge() {
        // Nothing is stored, no image is found, every upload is too large, and a download's 404 has a body that only
        // the client can end.
        edge = Server.builder()
            .http(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            .serviceUnder("/artifact-cache/", (ctx, req) -> {
                // Counted before any branch, so every answer adds one, check-existence included.
                requests.incrementAndGet();
                // The status depends on the method: a PUT gets 413, anything else gets 404. A
                // builder is used so the check-existence branch can replace the status and keep
                // the X-Edge header.
                ResponseHeadersBuilder headers = ResponseHeaders.builder(req.method() == HttpMethod.PUT ? HttpStatus.REQUEST_ENTITY_TOO_LARGE : HttpStatus.NOT_FOUND);
                // With edgeVersion set to null the header is left out, which triggers the
                // missing-header warning.
                Optional.ofNullable(edgeVersion.get()).ifPresent(version -> headers.set("X-Edge", version));
                // A check-existence call gets 200 with an empty entrySizes map, so the client
                // finds no stored entries.
                if (ctx.path().endsWith("/check-existence")) {
                    return HttpResponse.of(headers.status(HttpStatus.OK).contentType(MediaType.JSON_UTF_8).build(), HttpData.ofUtf8("{\"entrySizes\":{}}"));
                }
                // A GET gets only the 404 headers and the writer is never closed, so the body
                // stays open until the client aborts it.
                if (req.method() == HttpMethod.GET) {
                    HttpResponseWriter download = HttpResponse.streaming();
                    download.write(headers.build());
                    // The handler also runs when the stream completes with a failure, so an abort
                    // by the client still completes downloadEnded.
                    download.whenComplete().handle((ignored, failure) -> downloadEnded.complete(null));
                    return download;
                }
                // Any request left over, such as a PUT upload, gets its headers with no body: 413
                // for a PUT.
                return HttpResponse.of(headers.build());
            })
            .build();
        // join waits until the server is bound, so activeLocalPort below returns the real port.
        edge.start().join();
        CacheOptions options = new CacheOptions();
        // Parsing no arguments leaves every option at its picocli default.
        new CommandLine(options).parseArgs();
        ConnectionFactory address = ConnectionFactory.parse("http://127.0.0.1:" + edge.activeLocalPort());
        resolved = new ResolvedEdge(EdgeBuilder.builder().id("test").name("Test").url(address.uri()).build(), address.endpoint());
        // The client is made through the same factory the CLI uses, so the Edge version checks and
        // the 413 handling tested here are the ones in real use.
        client = CacheClient.create(resolved, "test-key", options, new EntitlementVerifier(), logger, Clock.systemUTC(), false);
    }

    @AfterEach
    void stopEdge() {
        // The client closes first so it is not cut off by the server shutting down.
        client.close();
        edge.stop().join();
    }

    @Test
    void uploadsAnsweredWith413FailAsTooLarge() {
        // Creates cache fixtures under temp, then collects selectors for all features from their
        // Gradle user home.
        CacheFixtures fixtures = CacheFixtures.in(temp).create();
        ContentSelectors selectors = GradleUserHomeDiscovery.create(fixtures.gradleUserHome(), CacheFeatures.all(), null, logger).collectContent();
        // Every upload in this store gets 413, because the handler answers every PUT that way.
        CacheClient.StoreSession session = client.openStore("image", selectors);

        // Each selector gives one failed cache entry, so the failed count equals the number of
        // selectors. The image adds one failed entry of its own.
        assertEquals(selectors.selectors().size(), session.count(ContentEntryKind.ARTIFACT_CACHE_ENTRY, StoreOutcome.FAILED));
        assertEquals(1, session.count(ContentEntryKind.IMAGE_ENTRY, StoreOutcome.FAILED));
        // The 413 is reported with separate wording for content and for the image.
        assertTrue(console.toString().contains("reason: Content is too large: "), console::toString);
        assertTrue(console.toString().contains("reason: Image is too large: "), console::toString);
    }

    @Test
    void theEdgeVersionIsCheckedOnEveryAnswer() {
        // A missing version only warns; the answer is still used.
        edgeVersion.set(null);
        // A missing header only adds a warning, so the 404 still counts as NOT_FOUND.
        assertEquals(1, restore().count(ContentEntryKind.IMAGE_ENTRY, RestoreOutcome.NOT_FOUND));
        assertTrue(console.toString().contains("Edge did not return the expected X-Edge header"), console::toString);

        // An Edge older than the minimum closes the client: the answer is not used, and nothing is sent afterwards.
        edgeVersion.set("1.0, 2.3.9");
        // The message names 2.3.9, the last of the two comma-separated values, which is below
        // 2.4.0. The restore fails instead of using the 404.
        assertEquals(1, restore().count(ContentEntryKind.IMAGE_ENTRY, RestoreOutcome.FAILED));
        assertTrue(console.toString().contains("Edge node version 2.3.9 is not compatible with this CLI. Minimum required Edge version: 2.4.0"), console::toString);
        // Taken after the client was closed by the version check.
        int sent = requests.get();
        // A restore on the closed client fails again without contacting the server, so the request
        // count stays the same.
        assertEquals(1, restore().count(ContentEntryKind.IMAGE_ENTRY, RestoreOutcome.FAILED));
        assertEquals(sent, requests.get());
    }

    @Test
    void aDownloadAnsweredWith404GivesItsResponseUp() throws Exception {
        // Built directly instead of through CacheClient.create, so this test closes it itself.
        EdgeCacheClient edgeClient = new EdgeCacheClient(resolved, "test-key", HttpVersion.HTTP2_PRIOR_KNOWLEDGE, Duration.ofMinutes(1), new EntitlementVerifier(), logger, false);
        try {
            // The 404 makes the download future complete with false. Runnable::run runs the work
            // on the calling thread.
            assertFalse(edgeClient.downloadArtifact("key", temp, new RestoreOperations(logger).startEntry("key"), "key", Runnable::run).join());
            // Without the client's abort, the Edge's response would stay open until a timeout.
            downloadEnded.get(5, TimeUnit.SECONDS);
        } finally {
            // Closed in finally so a failed assertion does not leave the client open.
            edgeClient.close();
        }
    }

    @Test
    void checkInCarriesTheClientIdentityOfThisCli() {
        // The check-in request is only built, not sent, so its identity header can be read without
        // a server.
        String header = EdgeCacheClient.checkInRequest(EdgeCacheClient.CLIENT_IDENTITY).headers().get(ClientIdentity.HEADER_NAME);
        ClientIdentity identity = ClientIdentity.fromHeader(header).orElseThrow();
        assertEquals("artifact-cache-cli", identity.component());
        // The version string depends on the build, so it is only checked to be non-blank.
        assertEquals("1.0.0", identity.apiVersion().asString());
        assertFalse(identity.version().isBlank());
    }

    /**
     * Each call opens a new restore of the image "image" into a Gradle root at temp/gradle.
     */
    private CacheClient.RestoreSession restore() {
        RestoreTargets targets = new RestoreTargets(List.of(ContentRoot.forGradleUserHome(temp.resolve("gradle"))), logger);
        return client.openRestore(List.of("image"), targets, RefreshPolicy.create(false, null, null, null, null, Clock.systemUTC()), CacheFeatures.all());
    }
}
