package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Properties;

/**
 * Reads the version and build stamp of the CLI from the classpath resource that the build fills in.
 */
public final class VersionLoader {

    private static final String RESOURCE = "artifact-cache-cli-version.properties";

    private VersionLoader() {
    }

    /**
     * Empty when the resource is missing or holds no version, e.g. when running from classes the build did not
     * process.
     */
    public static Optional<String> version() {
        return Resource.PROPERTIES.map(properties -> value(properties, "version"));
    }

    /**
     * Empty when the resource is missing. A stamp value the build did not provide is null.
     */
    public static Optional<BuildStamp> buildStamp() {
        return Resource.PROPERTIES.map(properties -> new BuildStamp(
            value(properties, "buildNumber"),
            value(properties, "buildId"),
            value(properties, "timestamp"),
            value(properties, "versionTimestamp"),
            value(properties, "commitId")
        ));
    }

    @Nullable
    private static String value(Properties properties, String key) {
        String value = properties.getProperty(key);
        return value == null || value.isBlank() ? null : value.strip();
    }

    /**
     * The build that produced this CLI. Each value is null when the build did not record it.
     */
    public record BuildStamp(
        @Nullable String buildNumber,
        @Nullable String buildId,
        @Nullable String timestamp,
        @Nullable String versionTimestamp,
        @Nullable String commitId
    ) {
    }

    /**
     * Loads the resource once, on first use.
     */
    private static final class Resource {

        static final Optional<Properties> PROPERTIES = load();

        private static Optional<Properties> load() {
            try (InputStream in = VersionLoader.class.getClassLoader().getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    return Optional.empty();
                }
                Properties properties = new Properties();
                properties.load(in);
                return Optional.of(properties);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to read " + RESOURCE, e);
            }
        }
    }
}
