package com.torronix.develocity.artifactcache.obfuscated.feedback;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

/**
 * Passes what the Edge fetch has to tell on to the console. Nothing it reports is an error: failures travel in the
 * fetch result and are reported by its caller.
 */
public class FeedbackReporter {

    private final ConsoleLogger consoleLogger;

    public FeedbackReporter(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }

    /**
     * Shown on the console only when verbose, like every debug message.
     */
    public void report(String message) {
        consoleLogger.debug(message);
    }
}
