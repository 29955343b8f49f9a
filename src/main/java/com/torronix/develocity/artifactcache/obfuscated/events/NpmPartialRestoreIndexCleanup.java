/*
 * JFR event recording the cleanup of npm index-v5 after a content-v2 restore left entries missing
 * or failed; the two counters give how many of each, and errorMessage holds the failure text when
 * the cleanup itself fails.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

@Category({"Develocity", "CLI"})
@Description("Event that tracks cleanup of npm index-v5 when npm content-v2 restore is partial.")
@Label("Npm Partial Restore Index Cleanup")
@Name(NpmPartialRestoreIndexCleanup.NAME)
@StackTrace(false)
public class NpmPartialRestoreIndexCleanup extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.NpmPartialRestoreIndexCleanup";

    // These counters start at 0, not -1, so an event committed without setting them reports no
    // missing or failed entries.
    @Label("Not Found Content Entries")
    @Description("Number of npm content-v2 entries not found during restore.")
    public long notFoundContentEntries;

    @Label("Failed Content Entries")
    @Description("Number of npm content-v2 entries that failed during restore.")
    public long failedContentEntries;

    @Label("Error Message")
    @Nullable
    @Description("Error message when cleanup fails.")
    public String errorMessage;
}
