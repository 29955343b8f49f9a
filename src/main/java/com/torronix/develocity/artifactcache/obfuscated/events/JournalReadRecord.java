package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the reading of a pip file access journal.")
@Label("Pip File Journal Read")
@Name(JournalReadRecord.NAME)
@StackTrace(false)
public class JournalReadRecord extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.JournalReadRecord";

    @Label("File Name")
    public @Nullable String fileName = null;

    // -1 marks a count that was never set, so a failed read stays distinct from a journal with zero
    // entries.
    @Label("Entry Count")
    public int entryCount = -1;

    @Label("Error Message")
    public @Nullable String error = null;
}
