package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.develocity.artifactcache.obfuscated.util.Unchecked;

/**
 * A failure talking to the cache, such as an unexpected response from the Edge.
 */
public class ArtifactCacheException extends RuntimeException {

    public ArtifactCacheException(String message) {
        super(message);
    }

    public ArtifactCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Runs the action and rethrows a checked exception as an ArtifactCacheException; unchecked ones pass through.
     */
    public static void unchecked(Unchecked.ThrowingRunnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ArtifactCacheException(e.getMessage(), e);
        }
    }
}
