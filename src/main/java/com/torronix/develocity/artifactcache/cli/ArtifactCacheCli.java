package com.torronix.develocity.artifactcache.cli;

import com.torronix.develocity.artifactcache.cli.commands.RestoreCommand;
import com.torronix.develocity.artifactcache.cli.commands.StoreCommand;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;

import picocli.CommandLine;

/**
 * The start of the artifact cache CLI: the top-level command, which only groups the cache commands.
 */
@CommandLine.Command(
    name = "artifact-cache",
    mixinStandardHelpOptions = true,
    // Inherited, so that each command answers --help and --version too.
    scope = CommandLine.ScopeType.INHERIT,
    versionProvider = ArtifactCacheCli.VersionProvider.class,
    description = "Restores build tool caches from the artifact cache and stores them in it",
    subcommands = {
        RestoreCommand.class,
        StoreCommand.class
    }
)
public class ArtifactCacheCli implements Runnable {

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    public static void main(String[] args) {
        System.exit(new CommandLine(new ArtifactCacheCli()).execute(args));
    }

    /**
     * Runs only when no command was named, which is a usage error: picocli prints the message and the usage.
     */
    @Override
    public void run() {
        throw new CommandLine.ParameterException(spec.commandLine(), "Missing required command");
    }

    /**
     * `--version` prints the version the build recorded, or "unknown".
     */
    static class VersionProvider implements CommandLine.IVersionProvider {

        @Override
        public String[] getVersion() {
            return new String[]{VersionLoader.version().orElse("unknown")};
        }
    }
}
