package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import jdk.jfr.EventType;
import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;

/**
 * Records the CLI's own JFR events into a file.
 */
public final class EventRecorder {

    /**
     * The names of all events of this CLI start with this prefix, whatever package their classes are in.
     */
    private static final String EVENT_NAME_PREFIX = "com.torronix.develocity.artifactcache.cli.";

    private EventRecorder() {
    }

    /**
     * Starts a recording that is written to the file when the JVM exits. With {@code enabled} false nothing is
     * recorded.
     */
    public static void start(Path file, boolean enabled) {
        if (!enabled) {
            return;
        }
        Recording recording = new Recording();
        // Every event type registered so far, the JDK's included, is switched off unless it is the CLI's. Types
        // registered later keep the default of their class: on for the CLI's events, off for Netty's buffer events.
        for (EventType eventType : FlightRecorder.getFlightRecorder().getEventTypes()) {
            if (!eventType.getName().startsWith(EVENT_NAME_PREFIX)) {
                recording.disable(eventType.getName());
            }
        }
        // A recording with a destination is written there when it stops, which the JVM does for it at exit. The
        // recorder starts before anything else has written to the output directory, so it may not exist yet.
        IoSupport.runUnchecked(() -> {
            Files.createDirectories(file.toAbsolutePath().getParent());
            recording.setDestination(file);
        });
        recording.start();
    }
}
