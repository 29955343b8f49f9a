package com.torronix.develocity.artifactcache.obfuscated.futures;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public final class FailedFutures {

    private FailedFutures() {
    }

    public static <T> CompletableFuture<T> failedFuture(Throwable failure) {
        return CompletableFuture.failedFuture(failure);
    }

    /**
     * Strips the CompletionException and ExecutionException layers that futures wrap around a failure, so callers see
     * the exception that was actually thrown. A wrapper without a cause is returned as it is.
     */
    public static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
