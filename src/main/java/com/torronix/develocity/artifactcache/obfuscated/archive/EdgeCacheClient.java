/*
 * Talks HTTP to a remote artifact cache node through one Armeria WebClient, built in the
 * constructor with a bearer token, retries and an HTTP-mode-specific client factory. Check-in
 * yields entitlement flags, check-existence yields entry sizes, PUT stores images and content,
 * lookup-latest restores an image, and GET streams a tar that is extracted on a caller-supplied
 * executor. Response headers from each of these calls pass through EdgeVersionTracker, which
 * remembers the server version and fails when that version is unknown or below the minimum; store
 * and restore results also pass through TrustClassTracker. A 403 or an incompatible version is
 * recorded once in terminalFailure, and from then on each network operation returns a failed
 * future with that same exception without sending anything. Call close only after the last
 * request, since it shuts down the client factory the WebClient uses.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.ApiVersion;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.ClientIdentity;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.CompatibilityResponse;
import com.torronix.develocity.artifactcache.obfuscated.files.DirectoryCreator;
import com.torronix.develocity.artifactcache.obfuscated.futures.FailedFutures;
import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.server.CacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.TrustLevel;
import com.torronix.develocity.artifactcache.obfuscated.events.CheckExistenceEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.CheckInEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.RequestEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreContentEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreImageEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.StoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.model.CheckExistenceRequest;
import com.torronix.develocity.artifactcache.obfuscated.model.CheckInBody;
import com.torronix.develocity.artifactcache.obfuscated.model.ExistenceBody;
import com.torronix.develocity.artifactcache.obfuscated.model.LookupRequest;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.operations.RestoreOperations;
import com.torronix.develocity.artifactcache.obfuscated.operations.StoreOperations;
import com.torronix.develocity.artifactcache.obfuscated.connection.ResolvedEdge;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.protocol.ProtocolVersions;
import com.torronix.develocity.artifactcache.obfuscated.telemetry.RequestOptionsDecorator;
import com.torronix.develocity.artifactcache.obfuscated.semver.KnownVersions;
import com.torronix.develocity.artifactcache.obfuscated.semver.MajorMinorVersion;
import com.torronix.enterprise.java.storage.StorageSize;
import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.ClientFactoryBuilder;
import com.linecorp.armeria.client.RequestOptions;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.WebClientBuilder;
import com.linecorp.armeria.client.logging.LoggingClient;
import com.linecorp.armeria.client.retry.RetryRule;
import com.linecorp.armeria.client.retry.RetryingClient;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpRequestBuilder;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.SplitHttpResponse;
import com.linecorp.armeria.common.stream.ByteStreamMessage;
import com.linecorp.armeria.common.stream.StreamMessage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// API client for the Develocity artifact cache on an Edge node. HTTP endpoints used:
//
//  GET  /check-in/v2                  - Check in with the access token. The JSON body carries a JWT "token" and an
//                                       optional "handshake". Edges answering 404 are checked in via GET /check-in.
//  GET  /check-in                     - Legacy check-in; the response body is the JWT.
//  POST /cache/check-existence        - Report the sizes of those of the given cache keys that exist.
//  POST /cache/lookup-latest          - Look up the latest image matching one of the given name prefixes.
//  PUT  /cache/{cacheKey}             - Upload a manifest or content entry.
//  GET  /cache/{cacheKey}             - Download a content entry as a tar.
class EdgeCacheClient implements ArtifactCacheClient {

    private static final String CHECK_IN_PATH = "/check-in";
    private static final String CHECK_IN_V2_PATH = "/check-in/v2";
    private static final String LOOKUP_LATEST_PATH = "/cache/lookup-latest";
    private static final String CHECK_EXISTENCE_PATH = "/cache/check-existence";
    /**
     * Store and download paths append the cache key to this prefix by plain concatenation, so the
     * key "abc" becomes "/cache/abc".
     */
    private static final String CACHE_PATH_PREFIX = "/cache/";
    // Response size cap for the check-in requests.
    private static final long MAX_RESPONSE_LENGTH = StorageSize.ofMegabytes(64L).getBytes();
    // HTTP/2 initial connection and stream window size, unless overridden via the Armeria system properties below.
    private static final int HTTP2_WINDOW_SIZE = (int) StorageSize.ofMebibytes(16L).getBytes();
    /**
     * Armeria reads these names as system properties; when either one is set, configureWindowSizes
     * leaves that window to Armeria's own setting.
     */
    private static final String HTTP2_CONNECTION_WINDOW_PROPERTY = "com.linecorp.armeria.defaultHttp2InitialConnectionWindowSize";
    private static final String HTTP2_STREAM_WINDOW_PROPERTY = "com.linecorp.armeria.defaultHttp2InitialStreamWindowSize";

    // http status codes
    private static final int OK_STATUS = 200;
    /**
     * A 404 means different things per call: at check-in, a server without the v2 endpoint; on
     * restore, a missing image or missing content.
     */
    private static final int NOT_FOUND_STATUS = 404;
    private static final int FORBIDDEN_STATUS = 403;
    /**
     * A 413 on a store marks that entry failed with its size, but it does not close the client.
     */
    private static final int PAYLOAD_TOO_LARGE_STATUS = 413;

    /**
     * Cited only in the below-minimum rejection message built by forbiddenMessage.
     */
    static final String EDGE_HELP_URL = "https://vendor.example/help/artifact-cache-cli-troubleshooting-cli-version-too-old";

    private static final DateTimeFormatter ISO_INSTANT_FORMAT = DateTimeFormatter.ISO_INSTANT;
    /**
     * Sent on every PUT with elementType.getName(), so the server learns whether a manifest image
     * or a content element is being stored.
     */
    static final String ENTRY_TYPE_HEADER = "X-Universal-Cache-Entry-Type";
    // Trust classification Edge applied to a stored or restored entry: "TRUSTED" or "UNTRUSTED".
    static final String TRUST_CLASS_HEADER = "X-Trust-Class-Applied";
    /**
     * TrustClassTracker compares these exactly and case-sensitively; any other header value counts
     * as unreadable.
     */
    static final String TRUSTED_VALUE = "TRUSTED";
    static final String UNTRUSTED_VALUE = "UNTRUSTED";

    // Maximum entry size in bytes, reported by Edge on check-existence responses.
    public static final String MAX_ENTRY_SIZE_HEADER = "X-Max-Entry-Size-Bytes";

    // Image key that Edge matched for a lookup-latest request.
    public static final String MATCHED_IMAGE_KEY_HEADER = "X-Matched-Image-Key";

    private static final Logger LOG = LoggerFactory.getLogger(EdgeCacheClient.class);

    /**
     * Used in the client identity and in the below-minimum message whenever CLI_VERSION is empty.
     */
    static final String UNKNOWN_VERSION = "unknown";

    /**
     * Must stay above CLIENT_IDENTITY, because static fields initialize in text order; below it,
     * createClientIdentity would receive null and fail on orElse. LOG likewise precedes it because
     * the fallback path logs.
     */
    static final Optional<String> CLI_VERSION = VersionLoader.version();

    /// The structured Develocity client identity this CLI sends to Edge on check-in. Built once from the bundled CLI version and the
    /// API version the CLI speaks ({@link ProtocolVersions.ClientDefaults}). Empty if either cannot be encoded into a header value;
    /// the identity is then omitted rather than failing check-in.
    static final Optional<ClientIdentity> CLIENT_IDENTITY = createClientIdentity(CLI_VERSION, ProtocolVersions.ClientDefaults.defaultVersion());

    /**
     * Only requireValid and the ClientIdentity constructor are inside the catch; parse runs before
     * the try, so anything it throws is not turned into an empty result.
     */
    static Optional<ClientIdentity> createClientIdentity(final Optional<String> cliVersion, @Nullable final String apiVersionString) {
        final var apiVersion = ApiVersion.parse(apiVersionString);
        // A missing CLI version is sent as "unknown".
        try {
            // With no bundled version, the identity is built as ("artifact-cache-cli", "unknown",
            // apiVersion, empty list).
            return Optional.of(new ClientIdentity("artifact-cache-cli", cliVersion.orElse(UNKNOWN_VERSION), apiVersion.requireValid(), List.of()));
        } catch (final IllegalArgumentException | IllegalStateException e) {
            LOG.warn("Bundled CLI version or API version could not be encoded into the {} header; omitting the header from check-in", ClientIdentity.HEADER_NAME, e);
            return Optional.empty();
        }
    }

    /**
     * Stays null until the first 403 or incompatible-version failure. It is set once by
     * compare-and-set and never cleared, so the client remains closed for the rest of its life.
     */
    private final AtomicReference<TerminalFailure> terminalFailure = new AtomicReference<>();
    private final ResolvedEdge edgeLocation;
    private final WebClient webClient;
    /**
     * This is the ClientFactory, kept only so that close can release it.
     */
    private final AutoCloseable clientCloseable;
    private final EntitlementVerifier tokenVerifier;
    private final EdgeVersionTracker edgeVersionTracker;
    private final TrustClassTracker trustClassTracker;
    private final ConsoleLogger consoleLogger;

    /**
     * accessToken becomes a fixed Authorization header for every request. allowUntrustedServer
     * turns off TLS certificate checks in the factory, and edgeResponseTimeout bounds each
     * response.
     */
    EdgeCacheClient(final ResolvedEdge edgeLocation, final String accessToken, final HttpVersion httpMode,
                    final Duration edgeResponseTimeout, EntitlementVerifier tokenVerifier,
                    final ConsoleLogger consoleLogger, boolean allowUntrustedServer) {

        this.edgeLocation = edgeLocation;
        // Only the endpoint named "artifact-cache" on the resolved location is used.
        var clientAndFactory = createClient(edgeLocation.endpoint().endpoint("artifact-cache"),
            accessToken, httpMode, edgeResponseTimeout, allowUntrustedServer);
        this.webClient = clientAndFactory.client;
        this.clientCloseable = clientAndFactory.clientCloseable;
        this.tokenVerifier = tokenVerifier;
        this.consoleLogger = consoleLogger;
        // Version failures reuse terminate with forbidden=false. The first such failure is
        // therefore reported through the tracker's reporter with the exception message, while
        // repeats go to a no-op debug consumer and are dropped.
        this.edgeVersionTracker = new EdgeVersionTracker(consoleLogger, (exception, reporter) -> terminate(
            exception,
            exception::getMessage,
            reporter,
            ignored -> {},
            false,
            false
        ));
        this.trustClassTracker = new TrustClassTracker(consoleLogger);
    }

    @Override
    public Optional<ResolvedEdge> deployment() {
        // This client always reports its deployment.
        return Optional.of(edgeLocation);
    }

    @Override
    public Optional<MajorMinorVersion> edgeVersion() {
        // Empty until a response carries a parseable version header; after that, the most recent
        // version, even one below the minimum.
        return this.edgeVersionTracker.edgeVersion();
    }

    private static ClientAndFactory createClient(final CacheEndpoint cacheEndpoint,
                                                 final String accessToken, final HttpVersion httpMode,
                                                 final Duration edgeResponseTimeout,
                                                 final boolean allowUntrustedServer) {
        // HEAD, GET, PUT and POST are retried on 5xx statuses, on an UNKNOWN status, on timeouts
        // and on requests the server did not process, with the default backoff between attempts.
        final RetryRule retryRule = RetryRule.builder(HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT, HttpMethod.POST)
            .onServerErrorStatus().onStatus(HttpStatus.UNKNOWN).onTimeoutException().onUnprocessed()
            .thenBackoff();
        // In Armeria the decorator added last is the outermost, so RetryingClient wraps the
        // logging and options decorators and each attempt passes through both.
        final WebClientBuilder builder = WebClient.builder(cacheEndpoint.url)
            .addHeader("Authorization", "Bearer " + accessToken)
            .decorator(RequestOptionsDecorator.newDecorator())
            .decorator(LoggingClient.newDecorator())
            .decorator(RetryingClient.builder(retryRule)
                .maxTotalAttempts(3)
                .responseTimeoutMillisForEachAttempt(0)
                .newDecorator())
            .maxResponseLength(0)
            .responseTimeout(edgeResponseTimeout);
        // Without a bundled version, no User-Agent is added here and Armeria's default is sent.
        CLI_VERSION.ifPresent(version -> builder.addHeader("User-Agent", "develocity-artifact-cache/" + version));

        ClientFactory factory = createClientFactory(httpMode, allowUntrustedServer);
        builder.factory(factory);

        // WebClient has no close of its own, so the factory is handed back for close() to shut
        // down.
        return new ClientAndFactory(builder.build(), factory);
    }

    static ClientFactory createClientFactory(final HttpVersion httpMode, boolean allowUntrustedServer) {
        // The switch covers all three modes with no default, so adding a mode to HttpVersion
        // forces a new case here.
        ClientFactoryBuilder builder = switch (httpMode) {
            // Prior knowledge: HTTP/2 is used from the first byte over cleartext, without ALPN,
            // and the connection preface is sent.
            case HTTP2_PRIOR_KNOWLEDGE -> ClientFactory.builder()
                .useHttp2WithoutAlpn(true)
                .useHttp2Preface(true)
                .preferHttp1(false);
            // HTTP/1 preferred: cleartext connections stay on HTTP/1.1 instead of attempting
            // HTTP/2 without ALPN.
            case HTTP1_PREFERRED -> ClientFactory.builder()
                .preferHttp1(true)
                .useHttp2WithoutAlpn(false);
            // Compatibility mode keeps Armeria's defaults, apart from the window sizes set below.
            case HTTP1_COMPATIBILITY -> ClientFactory.builder();
        };
        configureWindowSizes(builder);
        // tlsNoVerify turns off certificate verification for every TLS connection this factory
        // opens.
        if (allowUntrustedServer) {
            builder.tlsNoVerify();
        }
        return builder.build();
    }

    /**
     * Raises the HTTP/2 initial connection and stream window sizes, unless the matching Armeria system property
     * is set.
     */
    private static void configureWindowSizes(final ClientFactoryBuilder builder) {
        // An explicit system property wins. For example, with neither property set, both windows
        // become 16 MiB, which is 16,777,216 bytes and fits in an int.
        if (System.getProperty(HTTP2_CONNECTION_WINDOW_PROPERTY) == null) {
            builder.http2InitialConnectionWindowSize(HTTP2_WINDOW_SIZE);
        }
        if (System.getProperty(HTTP2_STREAM_WINDOW_PROPERTY) == null) {
            builder.http2InitialStreamWindowSize(HTTP2_WINDOW_SIZE);
        }
    }

    // Holds references to the armeria client and factory which needs to be cleaned up
    private record ClientAndFactory(WebClient client, AutoCloseable clientCloseable) {
    }

    // Parse storage size from response header; empty when the header is missing
    private static Optional<StorageSize> parseStorageSize(AggregatedHttpResponse response, String headerName) {
        // getLastLong yields null when the header is missing or not a number, which gives empty.
        // For example, "1048576" becomes a StorageSize of 1,048,576 bytes.
        return Optional.ofNullable(response.headers().getLastLong(headerName))
            .map(StorageSize::ofBytes);
    }

    @Override
    public CompletableFuture<HandshakeResult> fetchHandshake() {
        // Check-in reports a 403 quietly at debug level, using this reason text.
        Supplier<String> terminalDebugReason = () -> "Unauthorized access to remote cache during check-in";

        // If the client was already closed by a terminal failure, that failure is returned at
        // once, logged at debug, and no request is sent.
        CompletableFuture<HandshakeResult> terminalFuture = terminalFuture(terminalDebugReason, consoleLogger::debug);
        if (terminalFuture != null) {
            return terminalFuture;
        }

        final CheckInEvent event = new CheckInEvent();
        event.begin();

        // v2 goes out first with the 64 MB cap. The same event is passed to a possible v1
        // fallback, so both requests land in one telemetry record.
        return webClient.execute(checkInRequest(CLIENT_IDENTITY), requestOptionsWithLimit(event, EdgeCacheClient.MAX_RESPONSE_LENGTH))
            .aggregate()
            .thenCompose(response -> {
                // A 404 means the server has no v2 endpoint. The legacy check-in then supplies the
                // token, and the handshake is absent.
                if (response.status().code() == NOT_FOUND_STATUS) {
                    return checkInV1(event, terminalDebugReason);
                }
                return CompletableFuture.completedFuture(handleCheckInResponse(response, terminalDebugReason, event));
            })
            .whenComplete((value, failure) -> {
                if (event.shouldCommit()) {
                    event.commit();
                }
            });
    }

    /** Builds the check-in request, attaching the {@code X-Develocity-Client} identity header when the client can encode it. */
    static HttpRequest checkInRequest(final Optional<ClientIdentity> clientIdentity) {
        // The identity header is attached only when CLIENT_IDENTITY is present; otherwise the
        // request carries just the path and the Authorization header.
        final HttpRequestBuilder builder = HttpRequest.builder().method(HttpMethod.GET).path(CHECK_IN_V2_PATH);
        clientIdentity.ifPresent(identity -> builder.header(ClientIdentity.HEADER_NAME, identity.toHeaderValue()));
        return builder.build();
    }

    private CompletableFuture<HandshakeResult> checkInV1(final CheckInEvent event, final Supplier<String> terminalDebugReason) {
        final HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.GET)
            .path(CHECK_IN_PATH)
            .build();
        return webClient.execute(request, requestOptionsWithLimit(event, EdgeCacheClient.MAX_RESPONSE_LENGTH))
            .aggregate()
            .thenApply(response -> {
                // The version is checked quietly here, so an incompatible server is reported at
                // debug level, but the thrown exception still fails the check-in.
                edgeVersionTracker.checkEdgeVersion(response.headers());
                reportForbiddenQuietly(response, terminalDebugReason);

                if (response.status().code() == OK_STATUS) {
                    // The whole v1 body is the token, and legacy check-in never carries a
                    // handshake.
                    return acceptCheckInToken(response.contentUtf8(), Optional.empty(), event);
                } else {
                    throw unexpectedCheckInResponse(response);
                }
            });
    }

    private HandshakeResult handleCheckInResponse(
        final AggregatedHttpResponse response,
        final Supplier<String> terminalDebugReason,
        final CheckInEvent event
    ) {
        // Order matters: the version check runs first, so an incompatible version becomes the
        // terminal failure even when the status is also 403, and the forbidden check never runs.
        edgeVersionTracker.checkEdgeVersion(response.headers());
        reportForbiddenQuietly(response, terminalDebugReason);

        if (response.status().code() != OK_STATUS) {
            throw unexpectedCheckInResponse(response);
        }

        // A JSON null body gives null here. A null body and a body without a token end in the same
        // error; for example, a 200 with only a handshake throws "(status=200)".
        CheckInBody body = parseCheckInBody(response);
        String token = body == null ? null : body.token();
        if (token == null) {
            throw unexpectedCheckInResponse(response);
        }

        return acceptCheckInToken(token, Optional.ofNullable(body.handshake()), event);
    }

    /**
     * Any parse failure is rethrown as the status error, so callers see one exception type; the
     * parse cause is not attached.
     */
    private static CheckInBody parseCheckInBody(final AggregatedHttpResponse response) {
        try {
            return JsonUtils.fromJson(response.contentUtf8(), CheckInBody.class);
        } catch (RuntimeException exception) {
            throw unexpectedCheckInResponse(response);
        }
    }

    private HandshakeResult acceptCheckInToken(
        final String token,
        final Optional<CompatibilityResponse> handshake,
        final CheckInEvent event
    ) {
        // If the verifier throws while parsing the token, the check-in future fails and the event
        // fields below stay unset.
        final EntitlementVerifier.Entitlements entitlements = this.tokenVerifier.parse(token);
        event.issuedAt = entitlements.issuedAt().toEpochMilli();
        event.expiresAt = entitlements.expiresAt().toEpochMilli();
        event.artifactCacheEnabled = entitlements.artifactCache();
        event.setupCacheEnabled = entitlements.setupCache();
        consoleLogger.debugFormatted(
            "Check-in with Edge returned JWT (issuedAt=%s, expiresAt=%s, artifactCache=%s, setupCache=%s)",
            ISO_INSTANT_FORMAT.format(entitlements.issuedAt()),
            ISO_INSTANT_FORMAT.format(entitlements.expiresAt()),
            entitlements.artifactCache() ? "enabled" : "disabled",
            entitlements.setupCache() ? "enabled" : "disabled"
        );
        // Carries the two entitlement flags plus the v2 handshake, if any.
        return new HandshakeResult(entitlements.artifactCache(), entitlements.setupCache(), handshake);
    }

    private static ArtifactCacheException unexpectedCheckInResponse(final AggregatedHttpResponse response) {
        return new ArtifactCacheException(
            "Unexpected response from Edge node when checking in (status=%d)".formatted(response.status().code())
        );
    }

    /**
     * Asks in one POST which keys exist, and completes with the server's size map plus the
     * optional max-entry-size header. A 403 closes the client and is reported loudly; any other
     * non-200 fails only this call.
     */
    @Override
    public CompletableFuture<SizeMapLimit> queryArtifacts(List<String> cacheKeys) {
        Supplier<String> terminalDebugReason = () -> "Unauthorized access to remote cache while checking for existing entries";
        CompletableFuture<SizeMapLimit> terminalFuture = terminalFuture(terminalDebugReason, consoleLogger::debug);
        if (terminalFuture != null) {
            return terminalFuture;
        }

        final CheckExistenceEvent checkExistence = new CheckExistenceEvent();
        // Counts keys as passed, so missingCount below is requestedCount minus the number of sizes
        // returned.
        checkExistence.requestedCount = cacheKeys.size();
        checkExistence.begin();

        final HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.POST)
            .path(CHECK_EXISTENCE_PATH)
            .content(MediaType.JSON_UTF_8, CheckExistenceRequest.of(cacheKeys).toJson())
            .build();

        return webClient.execute(request, requestOptions(checkExistence))
            .aggregate()
            .thenApply(response -> {
                // Unlike check-in, this call reports the version loudly, as an error with cause.
                edgeVersionTracker.reportEdgeVersion(response.headers());
                reportForbiddenLoudly(response, terminalDebugReason);

                if (response.status().code() == OK_STATUS) {
                    // A 200 body that fails to parse throws from thenApply, and whenComplete then
                    // marks the event failed.
                    final var existenceBody = JsonUtils
                        .fromJson(response.contentUtf8(), ExistenceBody.class);

                    return new SizeMapLimit(
                        existenceBody.entrySizes(),
                        parseStorageSize(response, MAX_ENTRY_SIZE_HEADER)
                    );
                } else {
                    checkExistence.failed = true;
                    throw new ArtifactCacheException(
                        "Unexpected response code when checking for existing entries: %d %s"
                            .formatted(
                                response.status().code(),
                                response.headers()
                            )
                    );
                }
            })
            .whenComplete((value, failure) -> {
                if (checkExistence.shouldCommit()) {
                    // Also covers failures that never reached the failed flag above, such as a
                    // parse error or a 403. For example, 10 requested keys with 7 sizes returned
                    // give foundCount 7 and missingCount 3.
                    checkExistence.failed |= failure != null;
                    if (value != null) {
                        checkExistence.foundCount = value.artifactSizes().size();
                        checkExistence.missingCount = checkExistence.requestedCount - checkExistence.foundCount;
                    }
                    checkExistence.commit();
                }
            });

    }

    private void reportForbiddenLoudly(final AggregatedHttpResponse response, final Supplier<String> terminalDebugReason) {
        checkForbidden(response, terminalDebugReason, true);
    }

    private void reportForbiddenQuietly(final AggregatedHttpResponse response, final Supplier<String> terminalDebugReason) {
        checkForbidden(response, terminalDebugReason, false);
    }

    /**
     * Does nothing unless the status is 403. On a 403 it always throws, which ends the caller's
     * thenApply and fails its future.
     */
    private void checkForbidden(final AggregatedHttpResponse response, final Supplier<String> terminalDebugReason, boolean loud) {
        if (response.status().code() == FORBIDDEN_STATUS) {
            final ResponseHeaders headers = response.headers();
            String message = forbiddenMessage(headers);
            TerminalArtifactCacheException exception = new TerminalArtifactCacheException(message);
            Consumer<String> report = reporterFor(consoleLogger, exception, loud);
            // The reporter ignores the text terminate passes to it and reports a fixed string
            // chosen by messageReporter.
            Consumer<String> reportReasonOrDebug = messageReporter(headers, message, terminalDebugReason, report);

            // The exception thrown is the client's first terminal failure, which may be an earlier
            // one rather than the one built here.
            throw terminate(exception, terminalDebugReason, reportReasonOrDebug, consoleLogger::debug, true, isBelowMinimumRejection(headers));
        }
    }

    private static Consumer<String> reporterFor(final ConsoleLogger consoleLogger, final TerminalArtifactCacheException exception, final boolean loud) {
        // Loud reports go to the error log with the exception as cause; quiet ones go to debug
        // with no cause.
        return loud ? message -> consoleLogger.errorWithCause(message, exception) : consoleLogger::debug;
    }

    private static Consumer<String> messageReporter(
        final ResponseHeaders headers,
        final String message,
        final Supplier<String> reason,
        final Consumer<String> report
    ) {
        // Fixed before terminate runs: the user-facing message for a below-minimum rejection,
        // otherwise the caller's reason alone. For example, a plain 403 during check-existence
        // reports only "Unauthorized access to remote cache while checking for existing entries",
        // not the ": Access ... denied" suffix terminate builds.
        String debugReason = isBelowMinimumRejection(headers) ? message : reason.get();
        return ignored -> report.accept(debugReason);
    }

    private static boolean isBelowMinimumRejection(final ResponseHeaders headers) {
        // Exact string match. A missing header compares unequal because the literal is the
        // receiver, so null never throws here.
        return "CLI-Version-Below-Minimum".equals(headers.get("X-Artifact-Cache-Cli-Rejection-Reason"));
    }

    private static Supplier<String> reasonWithMessage(final Supplier<String> reason, final TerminalArtifactCacheException exception) {
        return () -> reason.get() + ": " + exception.getMessage();
    }

    /**
     * The terminal failure that has closed this client, together with how to render its diagnostics consistently.
     *
     * @param exception               the failure that closed the client
     * @param forbidden               whether the closing response was a 403, for which quiet callers summarize with their reason
     *                                rather than the exception message
     * @param recognizedRejectionReason whether the 403 carried a reason this CLI understands, in which case the exception
     *                                message is shown verbatim
     */
    private record TerminalFailure(TerminalArtifactCacheException exception, boolean forbidden, boolean recognizedRejectionReason) {
    }

    /**
     * Atomically records {@code exception} as the terminal failure of this client's lifetime, building and publishing
     * the failure in a single compare-and-swap so a concurrent reader can never observe a half-written record.
     *
     * @return true when this call recorded the terminal failure, false when one was already present
     */
    private boolean tryRecordTerminal(final TerminalArtifactCacheException exception, final boolean forbidden, final boolean recognizedRejectionReason) {
        // Builds the whole record before the swap, so a reader of terminalFailure sees either null
        // or all three fields together.
        return terminalFailure.compareAndSet(null, new TerminalFailure(exception, forbidden, recognizedRejectionReason));
    }

    private TerminalArtifactCacheException terminalException() {
        // requireNonNull reflects that this is called only after some failure was recorded,
        // because tryRecordTerminal has just run.
        return Objects.requireNonNull(terminalFailure.get()).exception();
    }

    /**
     * Records {@code exception} as the client's terminal failure and returns the exception callers should throw.
     * The first terminal failure wins; a later one reuses it, so a loud report must be emitted only when this call
     * is the one that recorded the failure.
     *
     * @param reason   explains why the client closed, for reporting
     * @param reported reports the closing {@code exception}, rendered with {@code reason}
     * @param debug    demotes the repeat notice once the client is closed
     */
    private RuntimeException terminate(
        final TerminalArtifactCacheException exception,
        final Supplier<String> reason,
        final Consumer<String> reported,
        final Consumer<String> debug,
        final boolean forbidden,
        final boolean recognizedRejectionReason
    ) {
        // When two threads hit 403 together, one wins the swap and reports loudly or quietly. The
        // other sends only a repeat notice to debug, and both throw the winner's exception.
        if (tryRecordTerminal(exception, forbidden, recognizedRejectionReason)) {
            reported.accept(forbidden ? reasonWithMessage(reason, exception).get() : reason.get());
        } else {
            debug.accept(terminalReason(reason, Objects.requireNonNull(terminalFailure.get())).get());
        }
        return terminalException();
    }

    private RuntimeException terminateForHeaders(
        final ResponseHeaders headers,
        final Supplier<String> reason,
        final Consumer<String> reported,
        final Consumer<String> debug
    ) {
        // Shared by store and restore: builds the forbidden message and exception from the
        // headers, then closes the client with forbidden=true.
        String message = forbiddenMessage(headers);
        TerminalArtifactCacheException exception = new TerminalArtifactCacheException(message);
        // The entry's markFailed becomes the reporter, so the closing entry is marked failed with
        // the fixed text described in messageReporter.
        Consumer<String> reportReasonOrDebug = messageReporter(headers, message, reason, reported);
        return terminate(exception, reason, reportReasonOrDebug, debug, true, isBelowMinimumRejection(headers));
    }

    /**
     * Returns null while the client is open. Each caller must check for null before building its
     * request, or it would bypass the closed state.
     */
    @Nullable
    private <T> CompletableFuture<T> terminalFuture(Supplier<String> reason, Consumer<String> debug) {
        final TerminalFailure recorded = terminalFailure.get();
        if (recorded == null) {
            return null;
        }
        debug.accept(terminalReason(reason, recorded).get());
        return FailedFutures.failedFuture(recorded.exception());
    }

    private static Supplier<String> terminalReason(final Supplier<String> reason, final TerminalFailure recorded) {
        // A non-403 failure, such as a version mismatch, always shows its own message. A 403 with
        // a recognized reason shows the message, and a plain 403 shows the caller's reason.
        if (!recorded.forbidden()) {
            return recorded.exception()::getMessage;
        }
        // For a recognized rejection reason the exception message is shown verbatim, without the caller's reason.
        return recorded.recognizedRejectionReason() ? recorded.exception()::getMessage : reason;
    }

    static String formatVersion(final MajorMinorVersion v) {
        // Includes the micro part, so a version of major 3, minor 1 and micro 0 becomes "3.1.0".
        return "%d.%d.%d".formatted(v.getMajor(), v.getMinor(), v.getMicro());
    }

    private static String forbiddenMessage(final ResponseHeaders headers) {
        // Only the below-minimum rejection gets the version-specific text; every other 403 gets
        // the generic denial.
        if (isBelowMinimumRejection(headers)) {
            String cliVersion = CLI_VERSION.orElse(UNKNOWN_VERSION);
            return "This Artifact Cache CLI version (%s) is not compatible with the configured Edge node. See %s to check your version and upgrade."
                .formatted(cliVersion, EDGE_HELP_URL);
        }
        return "Access to the remote cache was denied by the Edge node (HTTP 403)";
    }

    @Override
    public CompletableFuture<Boolean> storeImage(final String key, final String image, StoreOperations.StoreEntry storeEntry) {
        // The manifest entry is the encoded image, so its Content-Length is the encoded byte
        // count.
        final byte[] bytes = ContentCodec.encode(image);
        // The whole encoded image is held in memory and sent as a single HttpData chunk.
        return storeMessage(ContentElementType.ManifestImageElement.instance(), key, StreamMessage.of(HttpData.wrap(bytes)), bytes.length, storeEntry);
    }

    @Override
    public CompletableFuture<Boolean> uploadArtifact(final ContentElementType contentElementType, final String cacheKey,
                                                     final Path sourceFile, final long contentLength, StoreOperations.StoreEntry storeEntry) {
        // The file is streamed from disk, and contentLength is sent as Content-Length without
        // being compared to the file's size.
        return storeMessage(contentElementType, cacheKey, StreamMessage.of(sourceFile), contentLength, storeEntry);
    }

    private CompletableFuture<Boolean> storeMessage(final ContentElementType elementType, final String cacheKey, StreamMessage<HttpData> contentStream, final long contentLength, StoreOperations.StoreEntry storeEntry) {
        // Images and content differ only in the reason text, the 413 message and which
        // unexpected-status helper is used.
        boolean isImage = elementType instanceof ContentElementType.ManifestImageElement;
        Supplier<String> terminalDebugReason = isImage
            ? () -> "Unauthorized access to remote cache. Could not store image: " + cacheKey
            : () -> "Unauthorized access to remote cache. Could not store content: " + cacheKey;

        // On a closed client, the repeat notice goes to the entry's markFailedInfo instead of the
        // console.
        CompletableFuture<Boolean> terminalFuture = terminalFuture(terminalDebugReason, storeEntry::markFailedInfo);
        if (terminalFuture != null) {
            return terminalFuture;
        }

        // Content-Length is set explicitly because the body is a stream whose length Armeria
        // cannot know up front.
        final HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.PUT)
            .path(CACHE_PATH_PREFIX + cacheKey)
            .header("Content-Length", String.valueOf(contentLength))
            .header(ENTRY_TYPE_HEADER, elementType.getName())
            .content(MediaType.OCTET_STREAM, contentStream)
            .build();

        final StoreEvent storeEvent = new StoreEvent();
        storeEvent.begin();

        return webClient.execute(request, requestOptions(storeEvent))
            .aggregate()
            .whenComplete((response, exception) -> {
                if (storeEvent.shouldCommit()) {
                    storeEvent.cacheKey = cacheKey;
                    storeEvent.entryType = elementType.getName();
                    storeEvent.contentLength = contentLength;
                    storeEvent.failed = exception != null || response.status().code() != OK_STATUS;
                    storeEvent.commit();
                }
            })
            .thenApply(response -> {
                edgeVersionTracker.reportEdgeVersion(response.headers());
                switch (response.status().code()) {
                    case OK_STATUS:
                        // Records the stored length together with the applied trust level, which
                        // is empty when the header is missing or unreadable.
                        storeEntry.markStored(contentLength, trustClassTracker.trustClass(response.headers()));
                        return true;
                    case FORBIDDEN_STATUS:
                        // Closes the client, marks this entry failed through messageReporter's
                        // text, and fails the future with the terminal exception.
                        throw terminateForHeaders(response.headers(), terminalDebugReason, storeEntry::markFailed, storeEntry::markFailedInfo);
                    // For example, a 5,000,000-byte image is marked "Image is too large: "
                    // followed by that size's StorageSize rendering. The call returns false and
                    // the client stays open.
                    case PAYLOAD_TOO_LARGE_STATUS:
                        if (isImage) {
                            storeEntry.markFailed("Image is too large: " + StorageSize.ofBytes(contentLength));
                        } else {
                            storeEntry.markFailed("Content is too large: " + StorageSize.ofBytes(contentLength));
                        }
                        break;
                    // Both helpers mark the entry failed with the status and headers; the call
                    // then returns false.
                    default:
                        if (isImage) {
                            logUnexpectedStoreResponse(response, storeEntry);
                        } else {
                            logUnexpectedStoreResponseQuietly(response, storeEntry);
                        }
                        break;
                }
                return false;
            });
    }

    @Override
    public CompletableFuture<Optional<ArtifactKey>> findArtifact(final List<String> keys, RestoreOperations.RestoreEntry restoreEntry) {
        // For example, keys [base, app] give "base,app" here and the prefixes [base-, app-] in the
        // request, so a name like "base-7" can match but "baseline" cannot.
        String requestedNames = String.join(",", keys);
        Supplier<String> terminalDebugReason = () -> "Unauthorized access to remote cache. Could not restore image: " + requestedNames;

        CompletableFuture<Optional<ArtifactKey>> terminalFuture = terminalFuture(terminalDebugReason, restoreEntry::markFailedInfo);
        if (terminalFuture != null) {
            return terminalFuture;
        }

        final HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.POST)
            .path(LOOKUP_LATEST_PATH)
            .content(MediaType.JSON_UTF_8, LookupRequest.create(keys.stream().map(prefix -> prefix + "-").toList()).toJson())
            .build();

        final RestoreImageEvent restoreEvent = new RestoreImageEvent();
        restoreEvent.begin();

        return webClient.execute(request, requestOptions(restoreEvent))
            .aggregate()
            // Commit the event before the response is processed.
            .whenComplete((response, exception) -> {
                if (restoreEvent.shouldCommit()) {
                    restoreEvent.requestedNames = requestedNames;
                    // response is null when the exchange failed outright, and the event then
                    // simply counts as failed.
                    if (response != null) {
                        Optional.ofNullable(response.headers().get(MATCHED_IMAGE_KEY_HEADER)).ifPresent(header -> restoreEvent.matchedImageKey = header);
                        restoreEvent.contentLength = response.content().length(); // image.length
                        restoreEvent.failed = response.status().code() != OK_STATUS;
                    } else {
                        restoreEvent.failed = true;
                    }
                    restoreEvent.commit();
                }
            })
            .thenApplyAsync(response -> {
                edgeVersionTracker.reportEdgeVersion(response.headers());
                switch (response.status().code()) {
                    case OK_STATUS:
                        // The try block releases the content buffer once the image is decoded. The
                        // restored size is the byte length of that encoded image.
                        try (HttpData content = response.content()) {
                            // markRestored runs before decoding, so the encoded length is recorded
                            // even if decode then throws.
                            restoreEntry.markRestored(content.length(), trustClassTracker.trustClass(response.headers()));
                            // When the server omits the matched-key header, the returned key is
                            // "unknown-name".
                            String imageKey = Optional.ofNullable(response.headers().get(MATCHED_IMAGE_KEY_HEADER)).orElse("unknown-name");
                            String image = ContentCodec.decode(content.array());
                            return Optional.of(new ArtifactKey(imageKey, image));
                        }
                    case FORBIDDEN_STATUS:
                        throw terminateForHeaders(response.headers(), terminalDebugReason, restoreEntry::markFailed, restoreEntry::markFailedInfo);
                    // A 404 is an ordinary miss: the entry is marked not found and the client
                    // stays open.
                    case NOT_FOUND_STATUS:
                        restoreEntry.markNotFound();
                        break;
                    default:
                        logUnexpectedRestoreResponse(response, restoreEntry);
                        break;
                }
                return Optional.empty();
            });
    }

    @Override
    public CompletableFuture<Boolean> downloadArtifact(final String key, final Path restorePath, RestoreOperations.RestoreEntry restoreEntry,
                                                       final String entryDisplayName, final Executor handOffExecutor) {
        // The content restore uses the same terminal handling as the image restore, with the key
        // in the reason text.
        Supplier<String> terminalDebugReason = () -> "Unauthorized access to remote cache. Could not restore content: " + key;

        CompletableFuture<Boolean> terminalFuture = terminalFuture(terminalDebugReason, restoreEntry::markFailedInfo);
        if (terminalFuture != null) {
            return terminalFuture;
        }

        final HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.GET)
            .path(CACHE_PATH_PREFIX + key)
            .build();

        final RestoreContentEvent restoreEvent = new RestoreContentEvent();
        restoreEvent.begin();

        // split exposes the headers before the body is read, so the tar is streamed to extraction
        // instead of being aggregated in memory.
        SplitHttpResponse splitHttpResponse = webClient.execute(request, requestOptions(restoreEvent)).split();
        return splitHttpResponse.headers()
            // Record the key and the header status as soon as the response headers arrive; the event commits at the end.
            .whenComplete((headers, failure) -> {
                if (restoreEvent.shouldCommit()) {
                    restoreEvent.cacheKey = key;
                    // failed reflects only the header status at this point; the last stage adds
                    // extraction and 403 failures.
                    restoreEvent.failed = failure != null || headers.status().code() != OK_STATUS;
                }
            })
            .thenCompose(headers -> {
                edgeVersionTracker.reportEdgeVersion(headers);
                switch (headers.status().code()) {
                    case OK_STATUS:
                        // The trust level is taken from the headers now and attached once the tar
                        // has been written.
                        Optional<TrustLevel> appliedClassification = trustClassTracker.trustClass(headers);
                        // Tar extraction runs on the caller-supplied handOffExecutor.
                        return CompletableFuture.supplyAsync(
                            () -> extractContent(splitHttpResponse.body(), restorePath, restoreEntry, appliedClassification, restoreEvent, entryDisplayName, consoleLogger::error),
                            handOffExecutor);
                    case FORBIDDEN_STATUS:
                        // The unread body is aborted before the client is closed, releasing the
                        // stream.
                        splitHttpResponse.body().abort();
                        throw terminateForHeaders(headers, terminalDebugReason, restoreEntry::markFailed, restoreEntry::markFailedInfo);
                    case NOT_FOUND_STATUS:
                        // The unread body is aborted, as on a 403, so the response does not hold its stream.
                        splitHttpResponse.body().abort();
                        restoreEntry.markNotFound();
                        return CompletableFuture.completedFuture(false);
                    default:
                        splitHttpResponse.body().abort();
                        logUnexpectedRestoreHeaders(headers, restoreEntry);
                        return CompletableFuture.completedFuture(false);
                }
            })
            .whenComplete((success, failure) -> {
                if (restoreEvent.shouldCommit()) {
                    if (failure != null) {
                        restoreEvent.failed = true;
                    }
                    restoreEvent.commit();
                }
            });
    }

    // Extracts the tar stream into the restore path and records the number of bytes read.
    private static boolean extractContent(final ByteStreamMessage body, final Path restorePath, RestoreOperations.RestoreEntry restoreEntry,
                                         final Optional<TrustLevel> appliedClassification, final RestoreContentEvent restoreEvent,
                                         final String entryDisplayName, final Consumer<String> symlinkReporter) {
        // Counts the bytes the extractor pulls from the body stream; that count is what gets
        // recorded as the restored size.
        TarArchives.CountingInputStream input = new TarArchives.CountingInputStream(body.toInputStream());
        try (input) {
            TarArchives.extractArchive(input, restorePath, entryDisplayName, symlinkReporter);
        } catch (IOException e) {
            // supplyAsync fails its future with this, wrapped by CompletableFuture in a
            // CompletionException.
            throw new UncheckedIOException(e);
        }
        long unCompressedSize = input.getCount();
        // The count is read after the stream is closed, so it covers everything the extractor
        // consumed.
        restoreEntry.markRestored(unCompressedSize, appliedClassification);
        restoreEvent.size = unCompressedSize;
        return true;
    }

    @Override
    public Path resolveArtifactPath(final Path root, final String leaf) {
        // Uploads use the store directory under root and downloads use the restore directory;
        // directoryPath hands each one to DirectoryCreator.
        return storePath(root).resolve(leaf);
    }

    @Override
    public Path resolveTempPath(final Path root, final String leaf) {
        return restorePath(root).resolve(leaf);
    }

    @Override
    public Path normalizePath(final Path root) {
        // Always the same file name inside root's restore directory.
        return restorePath(root).resolve("artifact-cache-image.bin");
    }

    // Reports a non-200 store response as a failed store.
    private static void logUnexpectedStoreResponse(final AggregatedHttpResponse response, StoreOperations.StoreEntry storeEntry) {
        storeEntry.markFailed("Unexpected response code: %d, (%s)".formatted(response.status().code(), response.headers()));
    }

    private static void logUnexpectedStoreResponseQuietly(final AggregatedHttpResponse response, StoreOperations.StoreEntry storeEntry) {
        storeEntry.markFailed("Unexpected response code: %d, (%s)".formatted(response.status().code(), response.headers()));
    }

    // Reports an unexpected restore response status as a failed restore.
    private static void logUnexpectedRestoreResponse(final AggregatedHttpResponse response, RestoreOperations.RestoreEntry restoreEntry) {
        final ResponseHeaders headers = response.headers();
        restoreEntry.markFailed("Unexpected response code: %d, (%s)".formatted(headers.status().code(), headers));
    }

    private static void logUnexpectedRestoreHeaders(final ResponseHeaders headers, RestoreOperations.RestoreEntry restoreEntry) {
        restoreEntry.markFailed("Unexpected response code: %d, (%s)".formatted(headers.status().code(), headers));
    }

    /**
     * Telemetry options are attached only while the event is recording; otherwise the defaults are
     * used.
     */
    private static RequestOptions requestOptions(final RequestEvent event) {
        if (event.shouldCommit()) {
            return RequestOptionsDecorator.apply(RequestOptions.builder(), event).build();
        }
        return RequestOptions.of();
    }

    // Like requestOptions, but also caps the response length.
    private static RequestOptions requestOptionsWithLimit(final RequestEvent event, final long maxReplyBodyBytes) {
        // The per-request cap overrides the client's unlimited setting, so for example a 65 MB
        // check-in body fails instead of being read.
        return (event.shouldCommit() ? RequestOptionsDecorator.apply(RequestOptions.builder(), event) : RequestOptions.builder())
            .maxResponseLength(maxReplyBodyBytes)
            .build();
    }

    private static Path storePath(final Path root) {
        return directoryPath(root, "store");
    }

    private static Path restorePath(final Path root) {
        return directoryPath(root, "restore");
    }

    /**
     * Both directories sit two levels below root, and Files.createDirectories is the creation
     * action given to DirectoryCreator.
     */
    private static Path directoryPath(final Path root, final String directoryName) {
        Path directory = root.resolve(".develocity/artifact-cache").resolve(directoryName);
        return DirectoryCreator.create(directory, path -> {
            IoSupport.unchecked(() -> Files.createDirectories(path));
        });
    }

    @Override
    public void close() {
        // Shuts down the client factory; ArtifactCacheException.unchecked carries any exception
        // thrown by close.
        ArtifactCacheException.unchecked(clientCloseable::close);
    }

    /**
     * Once-per-run visibility for the two trust-classification failure modes of the applied-classification header:
     * the header is missing, or carries a value this CLI cannot interpret. Both degrade to "not trusted"; each is
     * warned once per instance.
     */
    static class TrustClassTracker {
        private final AtomicBoolean missingTrustHeaderLogged = new AtomicBoolean(false);
        private final AtomicBoolean unreadableTrustLogged = new AtomicBoolean(false);
        private final ConsoleLogger consoleLogger;

        TrustClassTracker(ConsoleLogger consoleLogger) {
            this.consoleLogger = consoleLogger;
        }

        /**
         * An absent header or an unrecognized value both give empty; only the two exact values map
         * to a TrustLevel.
         */
        Optional<TrustLevel> trustClass(final ResponseHeaders headers) {
            String value = headers.get(TRUST_CLASS_HEADER);
            if (value == null) {
                // Each flag warns once per instance: the first missing header warns, and later
                // ones return empty silently.
                if (missingTrustHeaderLogged.compareAndSet(false, true)) {
                    consoleLogger.warnFormatted("Edge did not report an applied trust classification (%s header); entries without one are not counted as trusted", TRUST_CLASS_HEADER);
                }
                return Optional.empty();
            }
            if (TRUSTED_VALUE.equals(value)) {
                return Optional.of(TrustLevel.TRUSTED);
            }
            if (UNTRUSTED_VALUE.equals(value)) {
                return Optional.of(TrustLevel.UNTRUSTED);
            }
            // For example, "trusted" in lower case is not TRUSTED_VALUE, so it warns once and
            // counts as no classification.
            if (unreadableTrustLogged.compareAndSet(false, true)) {
                consoleLogger.warnFormatted(
                    "Edge reported an applied trust classification this CLI cannot read (%s: %s); entries carrying it are not counted as trusted",
                    TRUST_CLASS_HEADER, value);
            }
            return Optional.empty();
        }
    }

    static class EdgeVersionTracker {

        public static final String EDGE_HEADER = "X-Edge";
        static final MajorMinorVersion EDGE_MIN_VERSION = KnownVersions.MINIMUM_EDGE_VERSION;

        private final AtomicBoolean missingHeaderLogged = new AtomicBoolean(false);
        /**
         * Formatted versions that have already been announced; add returns false on a repeat,
         * which skips the log line.
         */
        private final Set<String> reportedVersions = new CopyOnWriteArraySet<>();
        /**
         * Holds the last parsed version. It starts empty and is never reset, so a later response
         * with the header missing keeps the previous value.
         */
        private final AtomicReference<Optional<MajorMinorVersion>> lastVersion = new AtomicReference<>(Optional.empty());
        private final ConsoleLogger consoleLogger;
        /**
         * In the outer client this is terminate, so a version failure also closes the client.
         */
        private final ErrorReporter reportAndFail;

        EdgeVersionTracker(ConsoleLogger consoleLogger, ErrorReporter reportAndFail) {
            this.consoleLogger = consoleLogger;
            this.reportAndFail = reportAndFail;
        }

        void reportEdgeVersion(final ResponseHeaders headers) {
            readEdgeVersion(headers, true);
        }

        void checkEdgeVersion(final ResponseHeaders headers) {
            readEdgeVersion(headers, false);
        }

        Optional<MajorMinorVersion> edgeVersion() {
            return lastVersion.get();
        }

        /**
         * A missing header warns once per instance and never fails; lastVersion is left unchanged.
         */
        private void readEdgeVersion(final ResponseHeaders headers, boolean loud) {
            final String edgeHeader = headers.get(EDGE_HEADER);
            if (edgeHeader == null) {
                if (missingHeaderLogged.compareAndSet(false, true)) {
                    consoleLogger.warnFormatted("Edge did not return the expected %s header", EDGE_HEADER);
                }
            } else {
                parseEdgeVersion(edgeHeader, loud);
            }
        }

        @FunctionalInterface
        interface ErrorReporter {
            /**
             * Returns rather than throws the exception, so callers write "throw report(...)" and
             * the compiler sees the path end.
             */
            RuntimeException report(TerminalArtifactCacheException exception, Consumer<String> reporter);
        }

        // Logged once per distinct version; every response is still checked against EDGE_MIN_VERSION.
        private void parseEdgeVersion(final String edgeHeaderValue, boolean loud) {
            final MajorMinorVersion edgeVersion = MajorMinorVersion.parseHeader(edgeHeaderValue);
            // An unknown version throws here, so lastVersion is not updated and nothing is
            // announced.
            if (edgeVersion.isUnknown()) {
                failIncompatible("Could not determine Edge node version from %s header".formatted(EDGE_HEADER), loud);
            }
            // Set before the minimum check, so edgeVersion() reports even a version that then
            // fails.
            lastVersion.set(Optional.of(edgeVersion));
            // For example, a header parsed as 3.1.0 is announced on the first response only; later
            // 3.1.0 responses are silent.
            if (reportedVersions.add(formatVersion(edgeVersion))) {
                consoleLogger.lifecycleFormatted("Edge returns expected %s header: %s", EDGE_HEADER, formatVersion(edgeVersion));
            }
            // Every response below the minimum fails, even when that version was announced
            // earlier.
            if (!edgeVersion.isAtLeast(EDGE_MIN_VERSION)) {
                failIncompatible(("Incompatible Edge node version: Edge node version %s is not compatible with this CLI. " +
                    "Minimum required Edge version: %s. Please upgrade the Edge node.")
                    .formatted(formatVersion(edgeVersion), formatVersion(EDGE_MIN_VERSION)), loud);
            }
        }

        // Throws a terminal exception through the error reporter, reported loudly or at debug level.
        private void failIncompatible(final String message, boolean loud) {
            TerminalArtifactCacheException exception = new TerminalArtifactCacheException(message);
            // Loud callers log at error with the exception as cause, and quiet ones at debug.
            // Through terminate, only the first terminal failure is reported this way.
            throw reportAndFail.report(exception, reporterFor(consoleLogger, exception, loud));
        }
    }

}
