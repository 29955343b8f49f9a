package com.torronix.develocity.artifactcache.obfuscated.util;

import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;

/**
 * Runs code that throws checked exceptions, such as Jackson or file calls, and rethrows them unchecked: an
 * IOException as UncheckedIOException, any other checked exception wrapped in a RuntimeException.
 */
public final class Unchecked {

    private Unchecked() {
    }

    public static <T> T get(ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            throw IoSupport.unchecked(e);
        }
    }

    public static void run(ThrowingRunnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            throw IoSupport.unchecked(e);
        }
    }

    /**
     * The same as {@link #get}. For a lambda that returns a value Java picks this overload over the runnable one.
     */
    public static <T> T call(ThrowingSupplier<T> supplier) {
        return get(supplier);
    }

    /**
     * The same as {@link #run}, for block lambdas that return nothing.
     */
    public static void call(ThrowingRunnable runnable) {
        run(runnable);
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
