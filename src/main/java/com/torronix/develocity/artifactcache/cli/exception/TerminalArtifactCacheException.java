package com.torronix.develocity.artifactcache.cli.exception;

/**
 * A failure after which the client stops talking to the Edge, such as a refused request or an Edge that is too old.
 */
public class TerminalArtifactCacheException extends ArtifactCacheException {

    public TerminalArtifactCacheException(String message) {
        super(message);
    }
}
