/*
 * Declares a JFR event holding the running CLI's version and build stamps as strings; each field
 * is null until it is assigned before the event is committed.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * With stack traces off, a recorded event carries only these fields.
 */
@Category({"Develocity", "CLI"})
@Description("Version and build stamp of the running CLI.")
@Label("Build Info")
@Name(BuildInfo.NAME)
@StackTrace(false)
public class BuildInfo extends Event {
    // The name starts with the prefix that EventRecorder keeps enabled, so this event is recorded
    // while the JDK's own events are switched off.
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.BuildInfo";

    @Label("Version")
    public @Nullable String version = null;

    @Label("Build Number")
    public @Nullable String buildNumber = null;

    @Label("Build Id")
    public @Nullable String buildId = null;

    @Label("Build Timestamp")
    public @Nullable String timestamp = null;

    @Label("Version Timestamp")
    public @Nullable String versionTimestamp = null;

    @Label("Commit Id")
    public @Nullable String commitId = null;
}
