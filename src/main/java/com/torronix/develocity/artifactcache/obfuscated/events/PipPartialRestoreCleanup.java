/*
 * Defines a JFR event recorded when a pip cache restore left entries out, carrying how many were
 * missing and how many failed as two separate counts.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "CLI"})
@Description("Event that tracks a pip cache restore that left entries out; pip re-fetches or rebuilds them itself.")
@Label("Pip Partial Restore Cleanup")
@Name(PipPartialRestoreCleanup.NAME)
@StackTrace(false)
public class PipPartialRestoreCleanup extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.PipPartialRestoreCleanup";

    @Label("Not Found Entries")
    @Description("Number of pip entries not found during restore.")
    public long notFoundCount;

    // Stays 0 unless set, so an event committed without it reports no failed entries.
    @Label("Failed Entries")
    @Description("Number of pip entries that failed during restore.")
    public long failedCount;
}
