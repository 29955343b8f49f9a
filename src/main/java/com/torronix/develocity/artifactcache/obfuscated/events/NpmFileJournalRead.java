/*
 * JFR event recording one read of an npm file access journal: callers set the public fields and
 * commit it, and with stack traces off, each recorded event carries only these fields.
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
@Description("Event that tracks the reading of an npm file access journal.")
@Label("Npm File Journal Read")
@Name(NpmFileJournalRead.NAME)
@StackTrace(false)
public class NpmFileJournalRead extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.NpmFileJournalRead";

    @Label("Journal Type")
    public @Nullable String journalType = null;

    @Label("File Name")
    public @Nullable String fileName = null;

    // Stays -1 when no count is assigned, which keeps an unset count apart from a journal that
    // held zero entries.
    @Label("Entry Count")
    public int entryCount = -1;

    @Label("Error Message")
    public @Nullable String errorMessage = null;

}
