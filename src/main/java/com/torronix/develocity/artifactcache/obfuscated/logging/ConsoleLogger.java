/*
 * Sends each message both to the CLI console and to an SLF4J logger, choosing the console stream
 * and styling by severity. Errors go plainly to stderr, warnings to stdout in yellow with a
 * warning sign, and info to stdout in bold. Lifecycle and debug messages go to the console status
 * line. Debug text reaches the console only in verbose mode, but it is always offered to SLF4J,
 * whose own level decides whether it is written. The Formatted variants run String.format first
 * and then delegate.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

import com.torronix.develocity.artifactcache.obfuscated.futures.FailedFutures;
import com.torronix.enterprise.cli.Console;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.intellij.lang.annotations.PrintFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@SuppressFBWarnings(
        value = "FORMAT_STRING_MANIPULATION",
        justification = "The SLF4J calls in this class always use a fixed \"{}\" format string; " +
                "'message' is passed only as the argument, never as the format string itself, so it " +
                "can be server-derived (e.g. an Edge rejection message) without any format-string injection risk.")
public class ConsoleLogger {

    private static final Logger LOG = LoggerFactory.getLogger(ConsoleLogger.class);

    private final Console console;
    private final boolean verbose;

    public ConsoleLogger(Console console, boolean verboseLogging) {
        this.console = console;
        this.verbose = verboseLogging;
    }

    public void error(String message) {
        console.err().println(message);
        LOG.error("{}", message);
    }

    public void errorFormatted(@PrintFormat String format, Object... args) {
        error(String.format(format, args));
    }

    public void errorWithCause(String message, Throwable cause) {
        console.err().println(message);
        // The console shows only the message. SLF4J also receives the cause, after
        // FailedFutures.unwrap has taken it out of any future wrapper.
        LOG.error("{}", message, FailedFutures.unwrap(cause));
    }

    public void warn(String message) {
        // The warning sign and yellow styling apply only to the console text. SLF4J logs the bare
        // message.
        console.out().println(warningText(message));
        LOG.warn("{}", message);
    }

    public void warnFormatted(@PrintFormat String format, Object... args) {
        warn(String.format(format, args));
    }

    public void info(String message) {
        console.out().println(boldText(message));
        LOG.info("{}", message);
    }

    public void infoFormatted(@PrintFormat String format, Object... args) {
        info(String.format(format, args));
    }

    public void lifecycle(String message) {
        // Lifecycle text replaces the console status line rather than printing a new one, and is
        // logged at info level.
        console.status(message);
        LOG.info("{}", message);
    }

    public void lifecycleFormatted(@PrintFormat String format, Object... args) {
        lifecycle(String.format(format, args));
    }

    public void debug(String message) {
        // This console check depends only on the verbose flag. The SLF4J call below always runs.
        if (verbose) {
            console.status(message);
        }
        LOG.debug("{}", message);
    }

    public void debugFormatted(@PrintFormat String format, Object... args) {
        // Skips the formatting work when neither the console nor SLF4J debug output would use it.
        if (verbose || LOG.isDebugEnabled()) {
            debug(String.format(format, args));
        }
    }

    public boolean isVerbose() {
        return verbose;
    }

    private CommandLine.Help.Ansi.Text boldText(String message) {
        return console.ansi().apply(message, List.of(CommandLine.Help.Ansi.Style.bold));
    }

    private CommandLine.Help.Ansi.Text warningText(String message) {
        return console.ansi().apply("⚠️ " + message, List.of(CommandLine.Help.Ansi.Style.fg_yellow));
    }

}
