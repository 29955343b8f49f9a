/*
 * Declares a JFR event, built on RequestEvent, holding the requested, found and missing counts of
 * one existence request to the Edge and whether it failed.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks one request asking the Edge which cache entries it holds.")
@Label("Check Existence")
@Name(CheckExistenceEvent.NAME)
@StackTrace(false)
public class CheckExistenceEvent extends RequestEvent {
    // Starts with the prefix that EventRecorder keeps enabled in its recording.
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.CheckExistenceEvent";

    // Counts that are never assigned stay zero.
    @Label("Requested Count")
    public int requestedCount;

    @Label("Found Count")
    public int foundCount;

    @Label("Missing Count")
    public int missingCount;

    @Label("Failed")
    public boolean failed;
}
