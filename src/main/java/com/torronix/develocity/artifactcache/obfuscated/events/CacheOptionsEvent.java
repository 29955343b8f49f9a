/*
 * Declares a JFR event holding the timeouts, concurrency settings, HTTP version and batch size in
 * force for the cache operations. The string fields stay null and the number fields stay zero
 * until assigned before the event is committed.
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
@Description("Timeouts, concurrency and HTTP mode in force for the cache operations.")
@Label("Cache Options")
@Name(CacheOptionsEvent.NAME)
@StackTrace(false)
public class CacheOptionsEvent extends Event {
    // Starts with the prefix that EventRecorder keeps enabled in its recording.
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.CacheOptionsEvent";

    @Label("Timeout")
    public @Nullable String timeout = null;

    // Null when --max-wait-time was not given, in which case the timeout applies.
    @Label("Max Wait Time")
    public @Nullable String maxWaitTime = null;

    @Label("Operation Timeout")
    public @Nullable String operationTimeout = null;

    // The configured concurrency, its factor and the effective value are recorded side by side;
    // how the effective one is derived is not worked out here.
    @Label("Operation Concurrency")
    public int operationConcurrency;

    @Label("Operation Concurrency Factor")
    public double operationConcurrencyFactor;

    @Label("Effective Operation Concurrency")
    public int effectiveOperationConcurrency;

    @Label("HTTP Version")
    public @Nullable String httpVersion = null;

    @Label("Edge Response Timeout")
    public @Nullable String edgeResponseTimeout = null;

    // A primitive, so it reads zero when the event is committed without it being assigned.
    @Label("Max Keys Per Batch Check")
    public int maxKeysPerBatchCheck;

    // Null when nothing was assigned to it.
    @Label("Debug Dump Image Directory")
    public @Nullable String debugDumpImageDirectory = null;
}
