/*
 * Defines a JFR event holding one cache feature's restore figures: two durations, restored size,
 * and counts of restored, not found and failed artifacts.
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
@Description("Event that records the figures of one cache feature after a restore.")
@Label("Restore Metrics")
@Name(RestoreMetricsEvent.NAME)
@StackTrace(false)
public class RestoreMetricsEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.RestoreMetricsEvent";

    @Label("Cache Feature")
    public @Nullable String cacheFeature = null;

    // Null when the restore completed.
    @Label("Failure")
    public @Nullable String failure = null;

    @Label("Wall-Clock Duration")
    public long wallClockDurationInMillis;

    @Label("Restored Artifacts Size")
    public long restoredArtifactsSizeInBytes;

    // Can exceed the wall-clock duration when a feature's entries overlap; three overlapping
    // entries of 2000 each sum to 6000 while the wall clock shows about 2000.
    @Label("Serial Duration")
    @Description("The summed durations of the feature's entries.")
    public long serialDurationInMillis;

    @Label("Restored Artifacts")
    public long restoredArtifactsCount;

    @Label("Not Found Artifacts")
    public long notFoundArtifactsCount;

    // All counts start at 0, so a feature that restored nothing reports zeros.
    @Label("Failed Artifacts")
    public long failedArtifactsCount;
}
