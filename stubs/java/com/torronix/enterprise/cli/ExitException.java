// A small stand-in for the maker's library com.torronix.enterprise.cli, which is not available. It holds only the
// members the artifact cache CLI calls.
package com.torronix.enterprise.cli;

/**
 * Ends a command with the given exit code. {@link AbstractCommand} prints the message and returns the code.
 */
public class ExitException extends RuntimeException {

    private final int exitCode;

    public ExitException(int exitCode, String message) {
        super(message);
        this.exitCode = exitCode;
    }

    public ExitException(int exitCode, String message, Throwable cause) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    public int exitCode() {
        return exitCode;
    }
}
