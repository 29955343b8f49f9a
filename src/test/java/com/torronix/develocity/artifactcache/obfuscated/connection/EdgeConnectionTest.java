/*
 * Runs the restore and store commands through Cli.run against real local HTTP servers. user.home
 * points to temp/home while a test runs, so keys written by write are the only ones found, and it
 * is restored afterwards. The server started from ServerStandIn answers the check-in with 403, and
 * notFoundServer answers everything with 404 and records each request. Key lookup is also tested
 * directly through ConnectionSupplier, including which key directory wins.
 */
package com.torronix.develocity.artifactcache.obfuscated.connection;

import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.server.Server;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.testing.CacheFixtures;
import com.torronix.develocity.artifactcache.testing.Cli;
import com.torronix.enterprise.cli.CliContext;
import com.torronix.enterprise.cli.Console;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.ServerStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The restore and store commands connecting through {@code --edge} and {@code --server}: the access key lookup, the
 * Edge discovery and the check-in, which the server stand-in always refuses.
 */
class EdgeConnectionTest {

    /**
     * The text the CLI prints to err when the check-in is refused.
     */
    private static final String REFUSAL = "Access to the remote cache was denied by the Edge node (HTTP 403)";

    @TempDir
    Path temp;

    /**
     * Saved before the test changes user.home and set back in stopStandIn.
     */
    private String userHome;
    private ServerStandIn standIn;
    private String standInUrl;

    @BeforeEach
    void startStandIn() {
        // ConnectionSupplier reads the key directories below the JVM's user.home.
        userHome = System.getProperty("user.home");
        // Set before any key is written, so both write and ConnectionSupplier use temp/home.
        System.setProperty("user.home", temp.resolve("home").toString());
        standIn = new ServerStandIn(temp.resolve("storage"));
        // start(0) takes a free port and returns it.
        standInUrl = "http://127.0.0.1:" + standIn.start(0);
    }

    @AfterEach
    void stopStandIn() {
        standIn.stop();
        // Restores the saved user.home so later tests see the JVM's real value.
        System.setProperty("user.home", userHome);
    }

    @Test
    void restoreAndStoreThroughAnEdgeEndInTheCheckInRefusal() throws IOException {
        // Without this key the CLI would stop before contacting the server.
        writeKey();

        // With --edge the CLI goes straight to the named Edge and reports it before the refusal.
        Cli.Result restore = run("restore", "--edge", standInUrl);
        assertTrue(restore.out().contains("Edge at " + standInUrl), restore::output);
        assertTrue(restore.err().contains(REFUSAL), restore::output);

        Cli.Result store = run("store", "--edge", standInUrl);
        assertTrue(store.out().contains("Edge at " + standInUrl), store::output);
        assertTrue(store.err().contains(REFUSAL), store::output);
        // The refused check-in ends the store before any upload, so the storage directory stays
        // empty.
        assertTrue(CacheFixtures.contents(temp.resolve("storage")).isEmpty(), "nothing is stored after a refused check-in");
    }

    @Test
    void withoutAKeyForTheHostNothingIsContacted() throws IOException {
        // Handler threads add to this list while the test reads it, so a copy-on-write list is
        // used.
        List<String> requests = new CopyOnWriteArrayList<>();
        Server server = notFoundServer(requests);
        String url = "http://127.0.0.1:" + server.activeLocalPort();
        try {
            // No key was written, so each job fails on the key lookup for host 127.0.0.1.
            for (String[] job : List.of(new String[] {"restore", "--edge"}, new String[] {"store", "--edge"}, new String[] {"restore", "--server"})) {
                Cli.Result result = run(job[0], job[1], url);
                assertTrue(result.err().contains("No access key found for server: 127.0.0.1"), result::output);
            }
            // The server saw no request, which shows the key lookup happens first.
            assertEquals(List.of(), requests);
        } finally {
            server.stop().join();
        }
    }

    @Test
    void restoreThroughAServerAsksItForItsEdge() throws IOException {
        writeKey();

        // With --server the CLI first asks the server which Edge to use.
        Cli.Result named = run("restore", "--server", standInUrl);
        // First the server, then the Edge it names.
        Matcher server = Pattern.compile("Connecting to \\w+ at " + Pattern.quote(standInUrl)).matcher(named.out());
        // The Edge line must come after the end of the "Connecting to ... at" match, which checks
        // the order.
        assertTrue(server.find() && named.out().indexOf("Edge at " + standInUrl) > server.end(), named::output);
        assertTrue(named.err().contains(REFUSAL), named::output);

        List<String> requests = new CopyOnWriteArrayList<>();
        Server noEdge = notFoundServer(requests);
        String noEdgeUrl = "http://127.0.0.1:" + noEdge.activeLocalPort();
        try {
            // This server gives 404 for the Edge lookup, so no Edge is named.
            Cli.Result none = run("restore", "--server", noEdgeUrl);
            assertTrue(none.err().contains("The server did not name an Edge for this client to use"), none::output);
            // Exactly one request was made: the Edge lookup with the key as a Bearer token.
            assertEquals(List.of("GET /api/artifact-cache/edge Bearer test-key"), requests);
        } finally {
            noEdge.stop().join();
        }

        String downUrl;
        // The socket gets a free port and is closed when the block ends, so nothing is listening
        // when the CLI connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            downUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        Cli.Result down = run("restore", "--server", downUrl);
        assertTrue(down.err().contains("Failed to connect to the server at " + downUrl), down::output);
        // The connection fails before any Edge is named.
        assertFalse(down.out().contains("Edge at"), down::output);
    }

    @Test
    void keysAreTakenFromTheVariableThenTheGradleThenTheMavenDirectory() throws IOException {
        // Gradle gives a and b, Maven gives a, b and c, and the variable gives only a.
        write(".gradle/develocity/keys.properties", "a=gradle\nb=gradle\n");
        write(".m2/.develocity/keys.properties", "a=maven\nb=maven\nc=maven\n");
        CliContext context = new CliContext(Map.of("DEVELOCITY_ACCESS_KEY", "a=variable"), new Properties(), FileSystems.getDefault(), Console.system());

        // Each key is taken from the first source that has it: the variable, then the Gradle file,
        // then the Maven file.
        AccessKeyRegistry keys = ConnectionSupplier.create(context).get();
        assertEquals(Optional.of("variable"), keys.keyFor("a"));
        assertEquals(Optional.of("gradle"), keys.keyFor("b"));
        assertEquals(Optional.of("maven"), keys.keyFor("c"));
        // A host with no key in any source gives empty.
        assertEquals(Optional.empty(), keys.keyFor("d"));
    }

    private void writeKey() throws IOException {
        write(".gradle/develocity/keys.properties", "127.0.0.1=test-key\n");
    }

    private void write(String file, String content) throws IOException {
        // Below temp/home, the user.home that startStandIn sets.
        Path path = temp.resolve("home").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    /**
     * Answers every request with 404, and notes its method, path and authorization.
     */
    private static Server notFoundServer(List<String> requests) {
        Server server = Server.builder()
            .http(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            .serviceUnder("/", (ctx, req) -> {
                // A request without an authorization header is recorded with the word null.
                requests.add(req.method() + " " + req.path() + " " + req.headers().get(HttpHeaderNames.AUTHORIZATION));
                return HttpResponse.of(HttpStatus.NOT_FOUND);
            })
            .build();
        server.start().join();
        return server;
    }

    private Cli.Result run(String command, String location, String url) {
        // Every run restores or stores the image "x" with output below temp/out.
        List<String> args = new ArrayList<>(List.of(command, location, url, "--image", "x", "--output-dir", temp.resolve("out").toString()));
        // Adds the cache directory options of fixtures created below temp/caches.
        args.addAll(CacheFixtures.in(temp.resolve("caches")).options());
        return Cli.run(args.toArray(String[]::new));
    }
}
