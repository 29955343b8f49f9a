package com.torronix.develocity.artifactcache.obfuscated.util;

import java.util.function.Supplier;

public final class Memoizer {

    private Memoizer() {
    }

    /**
     * The returned supplier calls the delegate once, on its first {@code get()}, and returns that value from then on.
     * Concurrent first calls wait for the one computation instead of running the delegate twice.
     */
    public static <T> Supplier<T> memoize(Supplier<T> delegate) {
        return new Supplier<>() {
            private final Object lock = new Object();
            private volatile boolean computed;
            private T value;

            @Override
            public T get() {
                if (!computed) {
                    synchronized (lock) {
                        if (!computed) {
                            value = delegate.get();
                            computed = true;
                        }
                    }
                }
                return value;
            }
        };
    }
}
