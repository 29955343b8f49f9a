// A small stand-in for the maker's library com.torronix.enterprise.cli, which is not available. It holds only the
// members the artifact cache CLI calls.
package com.torronix.enterprise.cli;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.Map;
import java.util.Properties;

/**
 * The environment a command runs in: its environment variables, system properties, file system and console.
 *
 * <p>Commands read these fields instead of {@link System} so that a test can hand in its own context.
 */
public final class CliContext {

    public final Map<String, String> environmentVariables;
    public final Properties systemProperties;
    public final FileSystem fileSystem;
    public final Console output;

    public CliContext(Map<String, String> environmentVariables, Properties systemProperties, FileSystem fileSystem, Console output) {
        this.environmentVariables = environmentVariables;
        this.systemProperties = systemProperties;
        this.fileSystem = fileSystem;
        this.output = output;
    }

    /**
     * The context of the running process. Each call takes a new snapshot of the environment and properties.
     */
    public static CliContext system() {
        return new CliContext(System.getenv(), System.getProperties(), FileSystems.getDefault(), Console.system());
    }
}
