package com.torronix.develocity.artifactcache.obfuscated.archive;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CancellationException;

/**
 * Tells long-running archive work to stop once its operation has run out of time.
 */
final class CancellationSignal {

    private final Clock clock;
    private final Instant deadline;

    private CancellationSignal(Clock clock, Instant deadline) {
        this.clock = clock;
        this.deadline = deadline;
    }

    /**
     * A signal that cancels once {@code timeout} has passed from now.
     */
    static CancellationSignal after(Duration timeout, Clock clock) {
        return new CancellationSignal(clock, clock.instant().plus(timeout));
    }

    void throwIfCancelled() {
        if (clock.instant().isAfter(deadline)) {
            throw new CancellationException("Operation timed out");
        }
    }
}
