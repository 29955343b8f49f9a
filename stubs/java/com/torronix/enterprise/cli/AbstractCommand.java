// A small stand-in for the maker's library com.torronix.enterprise.cli, which is not available. It holds only the
// members the artifact cache CLI calls.
package com.torronix.enterprise.cli;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Base class of the picocli commands. A command implements {@link #run()}; an {@link ExitException} thrown from it
 * becomes the command's exit code.
 */
public abstract class AbstractCommand implements Callable<Integer> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractCommand.class);

    /**
     * Set in the constructor rather than injected later, because the field initialisers of subclasses read it.
     */
    protected final CliContext environment;

    @CommandLine.Spec
    protected CommandLine.Model.CommandSpec command;

    protected AbstractCommand() {
        this.environment = CliContext.system();
    }

    protected abstract void run();

    @Override
    public Integer call() {
        try {
            run();
            return 0;
        } catch (ExitException e) {
            // The user sees the message only; the cause goes to the log.
            environment.output.err().println(e.getMessage());
            if (e.getCause() != null) {
                LOG.debug("Command stopped: {}", e.getMessage(), e.getCause());
            }
            return e.exitCode();
        }
    }
}
