/*
 * Defines the JFR event for fetching and extracting one cache entry; through RequestEvent it also
 * carries the request's HTTP method, path and status.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the download and extraction of one cache entry.")
@Label("Restore Content")
@Name(RestoreContentEvent.NAME)
@StackTrace(false)
public class RestoreContentEvent extends RequestEvent {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.RestoreContentEvent";

    @Label("Cache Key")
    public @Nullable String cacheKey = null;

    // False by default, so the event reads as a success unless the restore code sets it.
    @Label("Failed")
    public boolean failed;

    // The uncompressed size, set only when the entry was extracted.
    @Label("Size")
    public long size;
}
