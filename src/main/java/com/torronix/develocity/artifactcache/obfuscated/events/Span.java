/*
 * Defines the JFR event that Spans.trace begins before a body runs and commits afterwards if
 * shouldCommit allows, so its duration spans the body.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "CLI"})
@Description("Event that times a named section of a command.")
@Label("Span")
@Name(Span.NAME)
@StackTrace(false)
public class Span extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.Span";

    // Spans.trace sets this only when the event will be committed.
    @Label("Name")
    public @Nullable String name = null;
}
