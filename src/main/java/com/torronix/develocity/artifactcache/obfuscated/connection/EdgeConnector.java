/*
 * Produces a ResolvedEdge, an edge plus its cache endpoint, in one of two ways. connect asks a
 * Develocity server for an edge through an EdgeFetcher. directEdge wraps a configured edge address
 * without any fetch. Both first require that the access-key registry hold a key for the target
 * host. connect turns a fetch failure or an absent edge into ConnectionErrors exceptions, and
 * derives the endpoint by reparsing the returned edge's URL.
 */
package com.torronix.develocity.artifactcache.obfuscated.connection;

import com.torronix.develocity.artifactcache.cli.exception.ConnectionErrors;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.edge.Edge;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeBuilder;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeResult;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.fetch.EdgeFetcher;
import com.torronix.develocity.artifactcache.obfuscated.fetch.FetchRequest;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionFactory;
import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionOptions;
import com.torronix.develocity.artifactcache.obfuscated.server.ProxyConfig;

import java.util.Collections;
import java.util.List;

/**
 * Resolves an edge to connect through, either by fetching it from Develocity or by building one directly from a
 * configured server.
 *
 * <p>Both modes return a {@link ResolvedEdge}: the edge and its cache endpoint.
 */
public class EdgeConnector {

    private final AccessKeyRegistry accessKeys;
    private final FeedbackReporter feedbackReporter;
    /**
     * Stored as given but passed inverted into ConnectionOptions, so the default of false sends
     * true in that position.
     */
    private final boolean allowUntrustedServer;

    public EdgeConnector(AccessKeyRegistry accessKeyRegistry, FeedbackReporter feedbackReporter, boolean allowUntrustedServer) {
        this.accessKeys = accessKeyRegistry;
        this.feedbackReporter = feedbackReporter;
        this.allowUntrustedServer = allowUntrustedServer;
    }

    public ResolvedEdge connect(ConnectionFactory dvServer, ConsoleLogger logger) throws RuntimeException {
        // The key check runs before any network work. A host without a key therefore fails with
        // missingAccessKey rather than with a connection error.
        verifyHost( dvServer.host());
        EdgeResult edgeResult = fetchEdge(dvServer, logger);
        Throwable fetchError = edgeResult.failure();
        // The failure is checked before the edge, so a failed fetch is reported as
        // connectionFailed even if an edge is also set.
        if (fetchError != null) {
            throw ConnectionErrors.connectionFailed(dvServer, fetchError);
        }
        Edge edge = edgeResult.edge();
        if (edge == null) {
            throw ConnectionErrors.noEdgeAvailable();
        }

        return wrapEdge(edge);
    }

    public ResolvedEdge directEdge(ConnectionFactory dvEdge) {
        verifyHost(dvEdge.host());
        // A directly configured edge gets a fixed id and name. Its endpoint is taken from dvEdge
        // itself rather than parsed from a URL.
        Edge edge = EdgeBuilder.builder()
                .id("direct")
                .name("Configured")
                .url(dvEdge.uri())
                .build();
        return new ResolvedEdge(edge, dvEdge.endpoint());
    }

    private void verifyHost(String host) {
        if (accessKeys.keyFor(host).isEmpty()) {
            throw ConnectionErrors.missingAccessKey(host);
        }
    }

    private EdgeResult fetchEdge(ConnectionFactory dvServer, ConsoleLogger console) {
        // A new fetcher is created for each connect call, so no fetch state carries over between
        // calls.
        EdgeFetcher fetcher = new EdgeFetcher(accessKeys, null, feedbackReporter);
        ConnectionOptions connection = new ConnectionOptions(
                dvServer, List.of(),
                !allowUntrustedServer,
                false,
                ProxyConfig.defaults(), null, null, true, Collections.emptyList()
        );
        // Logged at lifecycle level, so the message goes to the console status line before the
        // fetch starts.
        console.lifecycleFormatted("Connecting to Develocity at %s", dvServer.address());
        fetcher.fetch(new FetchRequest(connection));
        // The result is read only after fetch returns.
        return fetcher.result();
    }

    private static ResolvedEdge wrapEdge(Edge edge) {
        // Turns the edge URL into a string and parses it back through ConnectionFactory, only to
        // obtain its cache endpoint.
        return new ResolvedEdge(edge, ConnectionFactory.parse(edge.url().toString()).endpoint());
    }


}
