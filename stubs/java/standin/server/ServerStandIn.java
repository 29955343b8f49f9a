package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.linecorp.armeria.common.AggregatedHttpRequest;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.stream.StreamMessage;
import com.linecorp.armeria.server.HttpService;
import com.linecorp.armeria.server.Server;
import com.linecorp.armeria.server.ServerBuilder;
import com.linecorp.armeria.server.ServiceRequestContext;
import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;
import com.torronix.develocity.artifactcache.obfuscated.semver.KnownVersions;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A stand-in for the server that names the Edge and for the Edge node itself, for trying the artifact cache CLI and
 * testing it on this machine; it is not part of the CLI. It listens on the loopback address only, speaks cleartext
 * HTTP/2 (prior knowledge) and HTTP/1.1, and keeps every cache entry as the file {@code <storage directory>/<key>}.
 *
 * <p>It answers, computing each answer from what was stored:
 * <ul>
 *     <li>{@code GET /api/artifact-cache/edge}: names itself as the Edge, {@code {"id":…, "name":…, "url":…}}.</li>
 *     <li>{@code GET /artifact-cache/check-in/v2} and {@code GET /artifact-cache/check-in}: always 403. The stand-in
 *     has no check-in token that the CLI's licence check would accept, so the CLI's own restore and store end
 *     there; code that talks to the cache API directly goes on past it.</li>
 *     <li>{@code POST /artifact-cache/cache/lookup-latest} with {@code {"prefixes":[…]}}: the newest stored entry
 *     whose key starts with the first prefix that has one (newest = greatest key in string order), with its key in
 *     {@code X-Matched-Image-Key}; 404 when no prefix has one.</li>
 *     <li>{@code POST /artifact-cache/cache/check-existence} with {@code {"keys":[…]}}: {@code {"entrySizes":{…}}} of
 *     the stored ones.</li>
 *     <li>{@code PUT /artifact-cache/cache/{key}}: stores the body. {@code GET /artifact-cache/cache/{key}}: the stored
 *     body, or 404.</li>
 * </ul>
 * Every answer carries {@code X-Edge} with the minimum Edge version the CLI accepts, and stored or restored entries
 * {@code X-Trust-Class-Applied}. Authorization headers are not checked.
 *
 * <p>Start it with {@code main(port, storageDirectory)} (port 0 picks a free port), or from a test with
 * {@link #start(int)} and {@link #stop()}.
 */
public final class ServerStandIn {

    private static final String EDGE_VERSION = KnownVersions.MINIMUM_EDGE_VERSION.toString();

    /**
     * The stand-in trusts every writer, so it applies the trusted class to every entry.
     */
    private static final String TRUST_CLASS = "TRUSTED";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path storageDirectory;
    private Server server;

    public ServerStandIn(Path storageDirectory) {
        this.storageDirectory = storageDirectory;
    }

    /**
     * Usage: {@code ServerStandIn <port> <storage directory>}. Runs until the JVM is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2) {
            System.err.println("Usage: ServerStandIn <port> <storage directory>");
            System.exit(2);
        }
        ServerStandIn standIn = new ServerStandIn(Path.of(args[1]));
        int port = standIn.start(Integer.parseInt(args[0]));
        System.out.printf("Server stand-in listening on http://127.0.0.1:%d, storing entries in %s%n", port, standIn.storageDirectory.toAbsolutePath());
        standIn.server.closeOnJvmShutdown();
        standIn.server.blockUntilShutdown();
    }

    /**
     * Starts listening on 127.0.0.1 and returns the port bound, which is a free one when {@code port} is 0.
     */
    public int start(int port) {
        IoSupport.unchecked(() -> Files.createDirectories(storageDirectory));
        ServerBuilder builder = Server.builder()
            .http(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            // Entries can be large archives: no length limit, and no timeout that a slow upload
            // could run into.
            .maxRequestLength(0)
            .requestTimeout(Duration.ZERO)
            .decorator((delegate, ctx, req) -> {
                ctx.addAdditionalResponseHeader("X-Edge", EDGE_VERSION);
                return delegate.serve(ctx, req);
            });
        builder.route().get("/api/artifact-cache/edge").build(blocking(this::edge));
        builder.route().get("/artifact-cache/check-in/v2").build(blocking(ServerStandIn::refuseCheckIn));
        builder.route().get("/artifact-cache/check-in").build(blocking(ServerStandIn::refuseCheckIn));
        builder.route().post("/artifact-cache/cache/lookup-latest").build(blocking(this::lookupLatest));
        builder.route().post("/artifact-cache/cache/check-existence").build(blocking(this::checkExistence));
        builder.route().put("/artifact-cache/cache/{key}").build(blocking(this::store));
        builder.route().get("/artifact-cache/cache/{key}").build(blocking(this::fetch));
        server = builder.build();
        server.start().join();
        return server.activeLocalPort();
    }

    public void stop() {
        server.stop().join();
    }

    /**
     * Names this stand-in as the Edge, at the address the request came in on.
     */
    private HttpResponse edge(ServiceRequestContext ctx, AggregatedHttpRequest request) {
        InetSocketAddress local = ctx.localAddress();
        ObjectNode edge = JSON.createObjectNode()
            .put("id", "stand-in")
            .put("name", "Local stand-in")
            .put("url", "http://%s:%d".formatted(local.getAddress().getHostAddress(), local.getPort()));
        return HttpResponse.of(HttpStatus.OK, MediaType.JSON_UTF_8, edge.toString());
    }

    private static HttpResponse refuseCheckIn(ServiceRequestContext ctx, AggregatedHttpRequest request) {
        return HttpResponse.of(HttpStatus.FORBIDDEN);
    }

    private HttpResponse lookupLatest(ServiceRequestContext ctx, AggregatedHttpRequest request) {
        List<String> stored = storedKeys();
        for (JsonNode prefix : readJson(request).path("prefixes")) {
            Optional<String> newest = stored.stream()
                .filter(key -> key.startsWith(prefix.asText()))
                .max(Comparator.naturalOrder());
            if (newest.isPresent()) {
                byte[] image = IoSupport.unchecked(() -> Files.readAllBytes(entryFile(newest.get())));
                ResponseHeaders headers = ResponseHeaders.builder(HttpStatus.OK)
                    .contentType(MediaType.OCTET_STREAM)
                    .set("X-Matched-Image-Key", newest.get())
                    .set("X-Trust-Class-Applied", TRUST_CLASS)
                    .build();
                return HttpResponse.of(headers, HttpData.wrap(image));
            }
        }
        return HttpResponse.of(HttpStatus.NOT_FOUND);
    }

    private HttpResponse checkExistence(ServiceRequestContext ctx, AggregatedHttpRequest request) {
        ObjectNode entrySizes = JSON.createObjectNode();
        for (JsonNode key : readJson(request).path("keys")) {
            Path file = entryFile(key.asText());
            if (Files.isRegularFile(file)) {
                entrySizes.put(key.asText(), IoSupport.unchecked(() -> Files.size(file)));
            }
        }
        ObjectNode body = JSON.createObjectNode().set("entrySizes", entrySizes);
        return HttpResponse.of(HttpStatus.OK, MediaType.JSON_UTF_8, body.toString());
    }

    private HttpResponse store(ServiceRequestContext ctx, AggregatedHttpRequest request) {
        IoSupport.unchecked(() -> Files.write(entryFile(ctx.pathParam("key")), request.content().array()));
        return HttpResponse.of(ResponseHeaders.of(HttpStatus.OK, "X-Trust-Class-Applied", TRUST_CLASS));
    }

    private HttpResponse fetch(ServiceRequestContext ctx, AggregatedHttpRequest request) {
        Path file = entryFile(ctx.pathParam("key"));
        if (!Files.isRegularFile(file)) {
            return HttpResponse.of(HttpStatus.NOT_FOUND);
        }
        ResponseHeaders headers = ResponseHeaders.builder(HttpStatus.OK)
            .contentType(MediaType.OCTET_STREAM)
            .contentLength(IoSupport.unchecked(() -> Files.size(file)))
            .set("X-Trust-Class-Applied", TRUST_CLASS)
            .build();
        return HttpResponse.of(headers, StreamMessage.of(file));
    }

    private Path entryFile(String key) {
        return storageDirectory.resolve(key);
    }

    private List<String> storedKeys() {
        return IoSupport.unchecked(() -> {
            try (Stream<Path> files = Files.list(storageDirectory)) {
                return files.filter(Files::isRegularFile).map(file -> file.getFileName().toString()).toList();
            }
        });
    }

    private static JsonNode readJson(AggregatedHttpRequest request) {
        return IoSupport.unchecked(() -> JSON.readTree(request.contentUtf8()));
    }

    /**
     * Handlers read files, so they run on the blocking executor, after the whole request body is in.
     */
    private static HttpService blocking(Handler handler) {
        return (ctx, req) -> HttpResponse.of(req.aggregate()
            .thenApplyAsync(request -> handler.handle(ctx, request), ctx.blockingTaskExecutor()));
    }

    @FunctionalInterface
    private interface Handler {
        HttpResponse handle(ServiceRequestContext ctx, AggregatedHttpRequest request);
    }
}
