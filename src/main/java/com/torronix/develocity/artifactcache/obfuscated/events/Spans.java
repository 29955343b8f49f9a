package com.torronix.develocity.artifactcache.obfuscated.events;

import java.util.function.Supplier;

/**
 * Times named sections of a command as {@link Span} events.
 */
public final class Spans {

    private Spans() {
    }

    /**
     * Runs the body inside a span and returns its value. The span is committed whether the body returns or throws.
     */
    public static <T> T trace(String name, Supplier<T> body) {
        Span span = new Span();
        span.begin();
        try {
            return body.get();
        } finally {
            if (span.shouldCommit()) {
                span.name = name;
                span.commit();
            }
        }
    }

    public static void trace(String name, Runnable body) {
        trace(name, () -> {
            body.run();
            return null;
        });
    }
}
