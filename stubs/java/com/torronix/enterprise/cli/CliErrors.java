// A small stand-in for the maker's library com.torronix.enterprise.cli, which is not available. It holds only the
// members the artifact cache CLI calls.
package com.torronix.enterprise.cli;

public final class CliErrors {

    /**
     * Exit code of a command that was called wrongly, the same code picocli uses for usage errors.
     */
    private static final int USAGE_ERROR = 2;

    private CliErrors() {
    }

    /**
     * Stops the command with a usage error; it never returns normally.
     */
    public static void fail(String message) {
        throw new ExitException(USAGE_ERROR, message);
    }
}
