package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.manifest.Manifest;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Optional;

/**
 * Decides whether the content of a restored image is due for a refresh: on request, when it is older than the
 * refresh interval, or when a scheduled refresh time has passed since it was stored.
 */
public final class RefreshPolicy {

    /**
     * How often the scheduled refresh time comes round.
     */
    public enum Schedule {
        DAILY, WEEKLY, MONTHLY
    }

    static final String EXPLICIT_REASON = "Cache explicitly requested to be refreshed";

    private final boolean refresh;
    @Nullable
    private final Duration interval;
    @Nullable
    private final Schedule schedule;
    private final LocalTime time;
    private final ZoneId zone;
    private final Clock clock;

    private RefreshPolicy(boolean refresh, @Nullable Duration interval, @Nullable Schedule schedule, LocalTime time, ZoneId zone, Clock clock) {
        this.refresh = refresh;
        this.interval = interval;
        this.schedule = schedule;
        this.time = time;
        this.zone = zone;
        this.clock = clock;
    }

    /**
     * A schedule without a time refreshes at midnight, and without a zone in UTC.
     */
    public static RefreshPolicy create(
        boolean refresh,
        @Nullable Duration refreshInterval,
        @Nullable Schedule refreshSchedule,
        @Nullable LocalTime refreshTime,
        @Nullable ZoneId refreshTimeZone,
        Clock clock
    ) {
        return new RefreshPolicy(refresh, refreshInterval, refreshSchedule,
            refreshTime == null ? LocalTime.MIDNIGHT : refreshTime,
            refreshTimeZone == null ? ZoneOffset.UTC : refreshTimeZone,
            clock);
    }

    public boolean explicitlyRequested() {
        return refresh;
    }

    /**
     * The reason why content stored as described by {@code metadata} is to be refreshed, empty while it is fresh.
     */
    public Optional<String> reasonFor(Manifest.Metadata metadata) {
        if (refresh) {
            return Optional.of(EXPLICIT_REASON);
        }
        Instant now = clock.instant();
        Duration age = Duration.between(metadata.createdAt(), now);
        if (interval != null && age.compareTo(interval) > 0) {
            return Optional.of("stored %s ago, refresh interval is %s".formatted(DurationFormat.format(age), DurationFormat.format(interval)));
        }
        if (schedule != null) {
            ZonedDateTime lastRefresh = lastScheduledRefresh(now.atZone(zone));
            if (metadata.createdAt().isBefore(lastRefresh.toInstant())) {
                return Optional.of("stored before the %s refresh at %s".formatted(schedule.name().toLowerCase(), lastRefresh));
            }
        }
        return Optional.empty();
    }

    private ZonedDateTime lastScheduledRefresh(ZonedDateTime now) {
        ZonedDateTime candidate = switch (schedule) {
            case DAILY -> now.with(time);
            case WEEKLY -> now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).with(time);
            case MONTHLY -> now.with(TemporalAdjusters.firstDayOfMonth()).with(time);
        };
        if (!candidate.isAfter(now)) {
            return candidate;
        }
        return switch (schedule) {
            case DAILY -> candidate.minusDays(1);
            case WEEKLY -> candidate.minusWeeks(1);
            case MONTHLY -> candidate.minusMonths(1);
        };
    }
}
