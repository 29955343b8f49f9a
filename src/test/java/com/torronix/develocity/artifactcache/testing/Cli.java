package com.torronix.develocity.artifactcache.testing;

import com.torronix.develocity.artifactcache.cli.ArtifactCacheCli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import picocli.CommandLine;

/**
 * Runs the CLI in this process as {@code java -jar} runs it, and captures what it prints.
 */
public final class Cli {

    private Cli() {
    }

    public record Result(int exitCode, String out, String err) {
        public String output() {
            return out + err;
        }
    }

    public static synchronized Result run(String... args) {
        PrintStream systemOut = System.out;
        PrintStream systemErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            // The command takes its console from System when it is constructed, so the streams are swapped first.
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            int exitCode = new CommandLine(new ArtifactCacheCli()).execute(args);
            return new Result(exitCode, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(systemOut);
            System.setErr(systemErr);
        }
    }
}
