/*
 * Defines the JFR event for scanning one build tool's cache, recording the tool's name and how
 * many elements were found to store.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the scan of one build tool's cache for content to store.")
@Label("Scan Tool")
@Name(ScanToolEvent.NAME)
@StackTrace(false)
public class ScanToolEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.ScanToolEvent";

    @Label("Tool Name")
    public @Nullable String toolName = null;

    // An int left at 0 until the scan sets it, so zero also covers an unset count.
    @Label("Element Count")
    public int elementCount;
}
