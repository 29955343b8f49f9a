/*
 * Defines the JFR event for scanning one content definition under a cache root, recording the
 * root, element type, glob, two matching flags, the element count found and the visit result.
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
@Description("Event that tracks the scan of one content definition under a cache root.")
@Label("Scan Root")
@Name(ScanRootEvent.NAME)
@StackTrace(false)
public class ScanRootEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.ScanRootEvent";

    @Label("Root Path")
    public @Nullable String rootPath = null;

    @Label("Element Type")
    public @Nullable String elementType = null;

    @Label("Glob Pattern")
    public @Nullable String globPattern = null;

    // Both booleans default to false, so an event committed before the scan sets them reports them
    // as off.
    @Label("Mutable Content")
    public boolean mutableContent;

    @Label("Match Parent Directory")
    public boolean matchParentDirectory;

    @Label("Element Count")
    public int elementCount;

    @Label("Visit Result")
    public @Nullable String visitResult = null;
}
