/*
 * Declares a JFR event holding the server address asked for an Edge and the Edge address that was
 * resolved, either of which may stay null.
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
 * With stack traces off, only the two addresses are recorded.
 */
@Category({"Develocity", "CLI"})
@Description("Tracks resolving the Edge to connect to, through the server or from an explicit address.")
@Label("Edge Connection")
@Name(CommitGuard.NAME)
@StackTrace(false)
public class CommitGuard extends Event {
    // Starts with the prefix that EventRecorder keeps enabled in its recording.
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.CommitGuard";

    // Null when no server address was given.
    @Label("Server Address")
    public @Nullable String serverAddress = null;

    // Null when no Edge was resolved.
    @Label("Edge Address")
    public @Nullable String edgeAddress = null;
}
