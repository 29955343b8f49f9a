/*
 * Coarse compatibility outcome; fromWireValue matches constant names exactly and maps anything
 * else, including null, to UNKNOWN.
 */
package com.torronix.develocity.artifactcache.obfuscated.compatibility;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum CompatibilityStatus {
    OK,
    UPGRADE_RECOMMENDED,
    INCOMPATIBLE,
    UNKNOWN;

    @JsonCreator
    public static CompatibilityStatus fromWireValue(String value) {
        return EnumLookup.findByName(values(), value, UNKNOWN);
    }
}
