package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionFactory;

import java.time.Duration;

/**
 * A failure that stops a cache command: the cache could not be reached or refused to serve this client.
 *
 * <p>Besides the full message it has a short {@link #title()}, which goes into the metrics and events of the stopped
 * command.
 */
public class ConnectionErrors extends RuntimeException {

    private final String title;

    private ConnectionErrors(String title, String message, @Nullable Throwable cause) {
        super(message, cause);
        this.title = title;
    }

    public String title() {
        return title;
    }

    public static ConnectionErrors timedOut(String commandName, Duration timeout, Throwable cause) {
        return new ConnectionErrors(
            "Timed out",
            String.format("The %s command did not complete within %s (--timeout)", commandName, DurationFormat.format(timeout)),
            cause
        );
    }

    public static ConnectionErrors connectionFailed(ConnectionFactory server, Throwable cause) {
        return new ConnectionErrors(
            "Connection failed",
            String.format("Failed to connect to the server at %s: %s", server.address(), cause.getMessage()),
            cause
        );
    }

    public static ConnectionErrors noEdgeAvailable() {
        return new ConnectionErrors("No Edge available", "The server did not name an Edge for this client to use", null);
    }

    public static ConnectionErrors missingAccessKey(String host) {
        return new ConnectionErrors("Missing access key", "No access key found for server: " + host, null);
    }

    /**
     * A refusal that retrying cannot fix, e.g. a failed check-in or a client version the server no longer accepts.
     */
    public static ConnectionErrors fatal(String message) {
        return new ConnectionErrors("Fatal error", message, null);
    }
}
