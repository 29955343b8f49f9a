/*
 * Sets up file logging from LogOptions, at DEBUG level when verbose and at the initializer's
 * default level otherwise. Logs are written to an "artifact-cache" subdirectory of the chosen
 * output directory.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

import com.torronix.develocity.artifactcache.obfuscated.autodetect.LogOptions;
import com.torronix.logging.init.LoggingInitializer;

import java.nio.file.Path;

import org.apache.logging.log4j.Level;

public class LoggingConfigurer {

    public static void configure(LogOptions observabilityOptions) {
        // outputDirectory is read through a method and verbose straight from a field.
        applyLogging(observabilityOptions.outputDirectory(), observabilityOptions.verbose);
    }

    private static void applyLogging(Path outputDirectory, boolean verbose) {
        LoggingInitializer.initialize(config -> {
            if (verbose) {
                config.level(Level.DEBUG);
            } else {
                config.defaultLevel();
            }
            config.directory(outputDirectory.resolve("artifact-cache"));
        });
    }

}
