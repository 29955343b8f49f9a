package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.Locale;
import java.util.Properties;

/**
 * The host's operating system and architecture, in the short lower-case form used for cache locations and platform
 * keys: {@code windows}, {@code osx}, {@code linux}, or else the reported name.
 *
 * @param osName the normalized OS name, or {@code unknown}
 * @param osArch the lower-case architecture as reported (e.g. {@code amd64}, {@code aarch64}), or {@code unknown}
 */
record OperatingSystem(String osName, String osArch) {

    private static final String UNKNOWN = "unknown";

    /**
     * Reads {@code os.name} and {@code os.arch}. A missing or blank value becomes {@code unknown}.
     */
    static OperatingSystem from(Properties props) {
        return new OperatingSystem(normalizeName(props.getProperty("os.name")), normalizeArch(props.getProperty("os.arch")));
    }

    boolean isWindows() {
        return osName.equals("windows");
    }

    /**
     * False when the JVM reported no OS name or no architecture, so neither tells this host apart from another.
     */
    boolean isUsable() {
        return !osName.equals(UNKNOWN) && !osArch.equals(UNKNOWN);
    }

    /**
     * The JVM reports e.g. "Windows 11", "Mac OS X" and "Linux"; each family gets one name whatever its version.
     * Other systems keep their reported name, lower-cased and without spaces (e.g. "freebsd", "sunos").
     */
    private static String normalizeName(@Nullable String osName) {
        if (osName == null || osName.isBlank()) {
            return UNKNOWN;
        }
        String name = osName.strip().toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return "windows";
        }
        if (name.startsWith("mac") || name.startsWith("darwin")) {
            return "osx";
        }
        if (name.startsWith("linux")) {
            return "linux";
        }
        return name.replace(" ", "");
    }

    private static String normalizeArch(@Nullable String osArch) {
        return osArch == null || osArch.isBlank() ? UNKNOWN : osArch.strip().toLowerCase(Locale.ROOT);
    }
}
