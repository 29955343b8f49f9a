/*
 * Declares this client's protocol versions; at present a single version, 1.0.0, serves as the
 * initial, current and minimum version and is the only supported entry.
 */
package com.torronix.develocity.artifactcache.obfuscated.protocol;

import com.torronix.develocity.artifactcache.obfuscated.version.VersionNumber;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ProtocolVersions {

    /**
     * Must stay first, because the fields below read it during static initialization, which runs
     * in textual order.
     */
    public static final VersionNumber initialVersion = VersionNumber.parse("1.0.0");

    public static final List<VersionNumber> supportedVersions = Collections.unmodifiableList(Arrays.asList(
            initialVersion
    ));

    public static final VersionNumber currentVersion = initialVersion;

    public static final VersionNumber minimumVersion = initialVersion;

    /**
     * The API version this client speaks, as sent in its client identity.
     */
    public static final class ClientDefaults {

        private ClientDefaults() {}

        public static String defaultVersion() {
            return currentVersion.toString();
        }
    }

    private ProtocolVersions() {}
}
