package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * One event type for the two steps of storing an entry, each of which fills its own fields: the upload request
 * ({@code cacheKey} to {@code failed}) and the archive creation ({@code recording} to {@code elementName}).
 */
@Category({"Develocity", "Cache"})
@Description("Event that tracks storing one cache entry: creating its archive, or uploading it to the Edge.")
@Label("Store")
@Name(StoreEvent.NAME)
@StackTrace(false)
public class StoreEvent extends RequestEvent {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.StoreEvent";

    // Set by the upload.
    @Label("Cache Key")
    public @Nullable String cacheKey = null;

    @Label("Entry Type")
    public @Nullable String entryType = null;

    @Label("Content Length")
    public long contentLength;

    @Label("Failed")
    public boolean failed;

    // Set by the archive creation. recording is true while the archive is being written.
    @Label("Recording")
    public boolean recording;

    @Label("Archive Bytes")
    public long archiveBytes;

    @Label("Payload Bytes")
    public long payloadBytes;

    @Label("Entry Count")
    public int entryCount;

    @Label("Element Name")
    public @Nullable String elementName = null;
}
