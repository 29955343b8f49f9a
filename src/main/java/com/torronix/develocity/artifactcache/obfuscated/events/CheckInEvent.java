/*
 * Declares a JFR event, built on RequestEvent, holding the issue and expiry times of the check-in
 * token and which of the two caches it enabled.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the check-in request to the Edge and the entitlements it granted.")
@Label("Check In")
@Name(CheckInEvent.NAME)
@StackTrace(false)
public class CheckInEvent extends RequestEvent {
    // Starts with the prefix that EventRecorder keeps enabled in its recording.
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.CheckInEvent";

    // Both times are milliseconds since the epoch, taken from the check-in token.
    @Label("Issued At")
    public long issuedAt;

    // Zero when no expiry time was assigned, since a primitive long defaults to zero.
    @Label("Expires At")
    public long expiresAt;

    // Both flags are false unless they are set before the event is committed.
    @Label("Artifact Cache Enabled")
    public boolean artifactCacheEnabled;

    @Label("Setup Cache Enabled")
    public boolean setupCacheEnabled;
}
