/*
 * Defines the JFR event for checking one Maven snapshot directory against the version named in its
 * metadata, recording the directory, group id, prefix and whether the version was found.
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
@Description("Event that tracks the check of a Maven snapshot directory against the version its metadata names.")
@Label("Snapshot Filter")
@Name(SnapshotFilterEvent.NAME)
@StackTrace(false)
public class SnapshotFilterEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.SnapshotFilterEvent";

    @Label("Directory")
    public @Nullable String directory = null;

    @Label("Group Id")
    public @Nullable String groupId = null;

    @Label("Prefix")
    public @Nullable String prefix = null;

    // Defaults to false, so an event committed without an explicit result reads as not found.
    @Label("Snapshot Version Found")
    public boolean snapshotVersionFound;
}
