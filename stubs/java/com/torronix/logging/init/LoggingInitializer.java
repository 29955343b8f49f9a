// A small stand-in for the maker's library com.torronix.logging.init, which is not available. It holds only the
// members the artifact cache CLI calls.
package com.torronix.logging.init;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Sets up Log4j2 in code: one log file in a given directory, at a given level. Nothing is logged to the console, which
 * the CLI writes to itself.
 */
public final class LoggingInitializer {

    private static final String LOG_FILE_NAME = "artifact-cache-cli.log";
    private static final String PATTERN = "%d{ISO8601} %-5level [%t] %c - %msg%n%throwable";

    private LoggingInitializer() {
    }

    /**
     * Replaces the running Log4j2 configuration, so loggers created before this call write to the new file too.
     */
    public static void initialize(Consumer<Config> configurer) {
        Config config = new Config();
        configurer.accept(config);
        Path directory = Objects.requireNonNull(config.directory, "The log directory was not set");

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("artifact-cache-cli");
        // The file appender creates the directory when it opens the file, and appends to a file left by an earlier run.
        builder.add(builder.newAppender("file", "File")
            .addAttribute("fileName", directory.resolve(LOG_FILE_NAME).toString())
            .add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN)));
        builder.add(builder.newRootLogger(config.level).add(builder.newAppenderRef("file")));
        Configurator.reconfigure(builder.build());
    }

    /**
     * What {@link #initialize} is asked to set up.
     */
    public static final class Config {

        private static final Level DEFAULT_LEVEL = Level.INFO;

        private Level level = DEFAULT_LEVEL;
        private Path directory;

        private Config() {
        }

        public Config level(Level level) {
            this.level = level;
            return this;
        }

        public Config defaultLevel() {
            return level(DEFAULT_LEVEL);
        }

        public Config directory(Path directory) {
            this.directory = directory;
            return this;
        }
    }
}
