/*
 * Defines the JFR event for one image lookup at the Edge, adding requested names, matched key and
 * content length to RequestEvent's method, path and status.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the lookup of the newest image for the requested image names.")
@Label("Restore Image")
@Name(RestoreImageEvent.NAME)
@StackTrace(false)
public class RestoreImageEvent extends RequestEvent {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.RestoreImageEvent";

    @Label("Requested Names")
    public @Nullable String requestedNames = null;

    // Stays null when the Edge matched no image.
    @Label("Matched Image Key")
    public @Nullable String matchedImageKey = null;

    @Label("Content Length")
    public long contentLength;

    // Kept apart from matchedImageKey: a lookup that matched nothing without failing leaves this
    // false and the key null.
    @Label("Failed")
    public boolean failed;
}
