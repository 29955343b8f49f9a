/*
 * Joins the OS name and architecture reported by `OperatingSystem` with a hyphen. It logs a
 * warning when that host information is not usable, but still returns the key.
 */
package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.util.Properties;

/// The platform component of Cypress cache keys: the host's OS name and architecture.
public final class PlatformKeys {

    private PlatformKeys() {}

    public static String platformKey(Properties props, ConsoleLogger logger) {
        return platformKey(OperatingSystem.from(props), logger);
    }

    static String platformKey(OperatingSystem os, ConsoleLogger logger) {
        // Example: an OS name `linux` and an architecture `amd64` give `linux-amd64`.
        var key = os.osName() + "-" + os.osArch();

        // An unusable host still gets a key; the warning is the only sign that keys from different
        // platforms may coincide.
        if (!os.isUsable()) {
            logger.warnFormatted(
                "This host reports no usable 'os.name' or 'os.arch', so '%s' is all that separates its Cypress bundles from another platform's; content restored here may have been stored on a platform it does not run on",
                key
            );
        }

        return key;
    }
}
