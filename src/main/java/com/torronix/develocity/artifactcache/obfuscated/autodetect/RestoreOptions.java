package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.RefreshPolicy;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.validation.ValidationResult;

import java.nio.file.FileSystem;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

/**
 * What to restore, and where to, taken from the command line: the image names, the dry-run and refresh settings, and
 * the cache directories.
 */
public class RestoreOptions {

    @Option(names = "--image", paramLabel = "<name>", description = "Name of the image to restore. Repeat it to give fallbacks: the first name whose image exists is used")
    public List<String> images = new ArrayList<>();

    @Option(names = "--dry-run", description = "Looks the image up and reports what a restore would download, without restoring anything")
    public boolean dryRun;

    @Option(names = "--refresh", description = "Reports the restored image as due for a refresh, whatever its age")
    public boolean refresh;

    @Option(names = "--refresh-interval", paramLabel = "<duration>", description = "Reports the restored image as due for a refresh once it is older than this, in ISO-8601 format")
    @Nullable
    public Duration refreshInterval;

    @Option(names = "--refresh-schedule", paramLabel = "<schedule>", description = "Reports the restored image as due for a refresh when it was stored before the latest scheduled refresh time. Valid values: ${COMPLETION-CANDIDATES}")
    @Nullable
    public RefreshPolicy.Schedule refreshSchedule;

    @Option(names = "--refresh-time", paramLabel = "<time>", description = "Time of day of the scheduled refresh, e.g. 02:00 (default: midnight)")
    @Nullable
    public LocalTime refreshTime;

    @Option(names = "--refresh-time-zone", paramLabel = "<zone>", description = "Time zone of the scheduled refresh, e.g. Europe/Berlin (default: UTC)")
    @Nullable
    public ZoneId refreshTimeZone;

    @Mixin
    public CacheDirectoryOptions cacheDirectories;

    private final AutodetectOptions autodetectOptions;

    public RestoreOptions(FileSystem fileSystem, AutodetectOptions autodetectOptions) {
        this.cacheDirectories = new CacheDirectoryOptions(fileSystem);
        this.autodetectOptions = autodetectOptions;
    }

    /**
     * The restore has no option to narrow the cache features, so it asks for all of them; check-in narrows them to
     * what is granted.
     */
    public CacheFeatures checkInRequest() {
        return CacheFeatures.all();
    }

    /**
     * A restore needs a name to look up. Like the other durations of the command, a refresh interval must be strictly
     * positive.
     */
    public ValidationResult<RestoreOptions> validate() {
        return ValidationResult.valid(this)
            .check(options -> !ImageNames.of(options.images, options.autodetectOptions).candidates().isEmpty(), options -> "At least one --image has to be given")
            .check(options -> options.refreshInterval == null || options.refreshInterval.isPositive(), options -> "--refresh-interval has to be positive but was " + options.refreshInterval);
    }

    /**
     * These options as one argument of the command's validation, which checks them together with the timeouts and
     * the server options.
     */
    public ValidationResult<RestoreOptions> arguments() {
        return validate();
    }
}
