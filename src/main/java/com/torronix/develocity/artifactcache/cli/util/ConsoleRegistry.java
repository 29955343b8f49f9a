package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

/**
 * Holds the console logger of the running command, for code that is not handed one.
 */
public final class ConsoleRegistry {

    // Volatile because the logger is registered on the command's thread and may be read from worker threads.
    private static volatile @Nullable ConsoleLogger registered;

    private ConsoleRegistry() {
    }

    /**
     * A later registration replaces the earlier one.
     */
    public static void register(ConsoleLogger consoleLogger) {
        registered = consoleLogger;
    }
}
