package com.torronix.develocity.artifactcache.obfuscated.fetch;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.JsonUtils;
import com.torronix.develocity.artifactcache.obfuscated.edge.Edge;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeResult;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.futures.FailedFutures;
import com.torronix.develocity.artifactcache.obfuscated.server.CacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionOptions;
import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.ClientFactoryBuilder;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpRequestBuilder;

/**
 * Asks the server which Edge to use: {@code GET <server>/api/artifact-cache/edge}, authenticated with the
 * access key registered for the server's host. A 200 answer names the Edge ({@code {"id":…, "name":…, "url":…}}),
 * a 404 says there is none, and anything else, a failed connection included, becomes the result's failure.
 *
 * <p>{@link #fetch} blocks until the answer is in; {@link #result()} holds it from then on.
 */
public class EdgeFetcher {

    private static final int OK_STATUS = 200;
    private static final int NOT_FOUND_STATUS = 404;

    private final AccessKeyRegistry accessKeys;
    private final FeedbackReporter feedbackReporter;
    private EdgeResult result;

    /**
     * The one caller passes null as the second argument. What it stands for is not in the tree and nothing reads it.
     */
    public EdgeFetcher(AccessKeyRegistry accessKeys, @Nullable Object unread, FeedbackReporter feedbackReporter) {
        this.accessKeys = accessKeys;
        this.feedbackReporter = feedbackReporter;
    }

    public void fetch(FetchRequest request) {
        ConnectionOptions connection = request.connection();
        CacheEndpoint edgeEndpoint = connection.server.endpoint("api", "artifact-cache", "edge");
        // The client has no base URI, so the request carries the absolute URL. The caller has
        // already checked that a key exists for the host.
        HttpRequestBuilder requestBuilder = HttpRequest.builder().get(edgeEndpoint.urlString());
        accessKeys.keyFor(connection.server.host())
            .ifPresent(key -> requestBuilder.header(HttpHeaderNames.AUTHORIZATION, "Bearer " + key));

        // The factory holds the connections of this one request and is closed with it.
        try (ClientFactory factory = createClientFactory(connection)) {
            AggregatedHttpResponse response = WebClient.builder().factory(factory).build()
                .execute(requestBuilder.build())
                .aggregate()
                .join();
            result = toResult(response);
        } catch (RuntimeException e) {
            // join wraps the cause in a CompletionException; the result keeps the cause itself.
            result = new EdgeResult(null, FailedFutures.unwrap(e));
        }
    }

    /**
     * Null until {@link #fetch} has run.
     */
    public EdgeResult result() {
        return result;
    }

    private EdgeResult toResult(AggregatedHttpResponse response) {
        switch (response.status().code()) {
            case OK_STATUS:
                Edge edge = JsonUtils.fromJson(response.contentUtf8(), Edge.class);
                feedbackReporter.report("The server named Edge %s at %s".formatted(edge.name(), edge.url()));
                return new EdgeResult(edge, null);
            case NOT_FOUND_STATUS:
                // No Edge is no failure; the caller tells the two apart.
                return new EdgeResult(null, null);
            default:
                return new EdgeResult(null, new ArtifactCacheException(
                    "Unexpected response from the server when fetching the Edge (status=%d)".formatted(response.status().code())));
        }
    }

    private static ClientFactory createClientFactory(ConnectionOptions connection) {
        ClientFactoryBuilder builder = ClientFactory.builder()
            .proxyConfig(connection.proxy.selector());
        // Certificates go unverified only when untrusted servers are allowed.
        if (!connection.verifyCertificates) {
            builder.tlsNoVerify();
        }
        return builder.build();
    }
}
