package com.torronix.develocity.artifactcache.obfuscated.format;

import java.time.Duration;
import java.util.Locale;

/**
 * Short human-readable durations for console and metrics output.
 */
public final class DurationFormat {

    private DurationFormat() {
    }

    /**
     * Below one second in milliseconds ("150ms"), below one minute in seconds with one decimal ("2.3s"), and from one
     * minute on in whole minutes and seconds ("1m 5s"), with hours in front from one hour on ("1h 2m 5s").
     */
    public static String format(Duration duration) {
        long millis = duration.toMillis();
        if (millis < 1000) {
            return millis + "ms";
        }
        if (millis < 60_000) {
            // Locale.ROOT keeps the decimal point a dot whatever the machine's locale.
            return String.format(Locale.ROOT, "%.1fs", millis / 1000d);
        }
        long hours = duration.toHours();
        long minutes = duration.toMinutesPart();
        long seconds = duration.toSecondsPart();
        return hours > 0
            ? String.format(Locale.ROOT, "%dh %dm %ds", hours, minutes, seconds)
            : String.format(Locale.ROOT, "%dm %ds", minutes, seconds);
    }
}
