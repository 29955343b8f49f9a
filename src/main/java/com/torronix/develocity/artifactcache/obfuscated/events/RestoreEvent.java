package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * One event type for two levels of a restore, each of which fills its own fields: the restore command
 * ({@code interrupted} to {@code usedImageName}) and the extraction of one archive ({@code recording} to
 * {@code elementName}).
 */
@Category({"Develocity", "CLI"})
@Description("Event that tracks a restore: the whole restore command, or the extraction of one archive.")
@Label("Restore")
@Name(RestoreEvent.NAME)
@StackTrace(false)
public class RestoreEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.RestoreEvent";

    // Set by the restore command.
    @Label("Interrupted")
    public boolean interrupted;

    @Label("Failure")
    public @Nullable String failure = null;

    @Label("Restored Artifacts")
    public long restoredArtifactsCount;

    @Label("Restored Artifact Size")
    public long restoredArtifactSizeInBytes;

    @Label("Not Found Artifacts")
    public long notFoundArtifactsCount;

    @Label("Failed Artifacts")
    public long failedArtifactsCount;

    @Label("Dry Run")
    public boolean dryRun;

    @Label("Primary Image Name")
    public @Nullable String primaryImageName = null;

    @Label("Fallback Image Names")
    public @Nullable String fallbackImageNames = null;

    @Label("Autodetected Image Names")
    public @Nullable String autodetectedImageNames = null;

    @Label("Raw Used Image Name")
    public @Nullable String rawUsedImageName = null;

    @Label("Used Image Name")
    public @Nullable String usedImageName = null;

    // Set by the archive extraction. recording is true while the archive is being read.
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
