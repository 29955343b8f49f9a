package com.torronix.develocity.artifactcache.obfuscated.io;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Runs I/O code where checked exceptions cannot be thrown, such as lambdas and stream pipelines, and turns
 * {@link IOException} into {@link UncheckedIOException}.
 */
public final class IoSupport {

    private IoSupport() {
    }

    public static <T> T unchecked(IOSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public static void runUnchecked(IORunnable runnable) {
        try {
            runnable.run();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    /**
     * A RuntimeException is returned as it is, so callers that catch a specific unchecked type still see it. An
     * IOException becomes an UncheckedIOException; anything else is wrapped in a RuntimeException.
     */
    public static RuntimeException unchecked(Throwable throwable) {
        if (throwable instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        if (throwable instanceof IOException ioException) {
            return wrap(ioException);
        }
        return new RuntimeException(throwable);
    }

    public static UncheckedIOException wrap(IOException exception) {
        return new UncheckedIOException(exception.getMessage(), exception);
    }

    /**
     * Whether the throwable or any of its causes is of the given type.
     */
    public static boolean causedBy(Throwable throwable, Class<? extends Throwable> type) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (type.isInstance(current)) {
                return true;
            }
        }
        return false;
    }

    @FunctionalInterface
    public interface IOSupplier<T> {
        T get() throws IOException;
    }

    @FunctionalInterface
    public interface IORunnable {
        void run() throws IOException;
    }
}
