package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.enterprise.cli.CliContext;

import java.time.Clock;

public final class Clocks {

    private Clocks() {
    }

    /**
     * The clock a command reads the time from. It is the system clock in UTC, so stored times and refresh decisions do
     * not depend on the machine's time zone.
     */
    public static Clock clock(CliContext context) {
        return Clock.systemUTC();
    }
}
