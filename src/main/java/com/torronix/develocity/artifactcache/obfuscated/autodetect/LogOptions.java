package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.enterprise.cli.CliContext;

import java.nio.file.Path;

import picocli.CommandLine.Option;

/**
 * Console verbosity, and where log files and event recordings go, taken from the command line.
 */
public class LogOptions {

    private final CliContext context;

    @Option(names = "--verbose", description = "Prints debug output to the console and writes debug logs")
    public boolean verbose;

    @Option(names = "--output-dir", paramLabel = "<dir>", description = "Directory for log files (in its 'artifact-cache' subdirectory) and event recordings (default: the temporary directory)")
    @Nullable
    public Path outputDir;

    @Option(names = "--events", description = "Records the events of the command to a JFR file in the output directory")
    public boolean eventsEnabled;

    /**
     * The context supplies the default output directory, so it must be the context of the running command.
     */
    public LogOptions(CliContext context) {
        this.context = context;
    }

    /**
     * `--output-dir`, else the `java.io.tmpdir` of the command's context.
     */
    public Path outputDirectory() {
        return outputDir != null
            ? outputDir
            : context.fileSystem.getPath(context.systemProperties.getProperty("java.io.tmpdir"));
    }

    /**
     * E.g. `restore-events` gives `restore-events.jfr` in the output directory.
     */
    public Path eventFile(String baseName) {
        return outputDirectory().resolve(baseName + ".jfr");
    }
}
