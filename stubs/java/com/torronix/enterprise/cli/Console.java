// A small stand-in for the maker's library com.torronix.enterprise.cli, which is not available. It holds only the
// members the artifact cache CLI calls.
package com.torronix.enterprise.cli;

import java.io.PrintStream;

import picocli.CommandLine;

/**
 * The terminal a command writes to: standard output, standard error and a status line.
 */
public final class Console {

    private final PrintStream out;
    private final PrintStream err;
    private final CommandLine.Help.Ansi ansi;

    public Console(PrintStream out, PrintStream err, CommandLine.Help.Ansi ansi) {
        this.out = out;
        this.err = err;
        this.ansi = ansi;
    }

    /**
     * The process's own streams. Colours are used only when picocli detects a terminal that shows them.
     */
    public static Console system() {
        return new Console(System.out, System.err, CommandLine.Help.Ansi.AUTO);
    }

    public PrintStream out() {
        return out;
    }

    public PrintStream err() {
        return err;
    }

    /**
     * Status lines are progress notes rather than results; they go to standard output as plain lines.
     */
    public void status(String message) {
        out.println(message);
    }

    public CommandLine.Help.Ansi ansi() {
        return ansi;
    }
}
