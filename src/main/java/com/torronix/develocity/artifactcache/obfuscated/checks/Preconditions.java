package com.torronix.develocity.artifactcache.obfuscated.checks;

import java.util.function.Supplier;

public final class Preconditions {

    private Preconditions() {
    }

    /**
     * The message is built only when the check fails.
     */
    public static void checkArgument(boolean condition, Supplier<String> message) {
        if (!condition) {
            throw new IllegalArgumentException(message.get());
        }
    }
}
