package com.torronix.develocity.artifactcache.obfuscated.compatibility;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Reason for a compatibility status; unknown wire values map to {@link #UNKNOWN}.
 */
public enum CompatibilityReason {
    REASON_NONE,
    VERSION_MAJOR_MISMATCH,
    VERSION_FLOOR_VIOLATED,
    UNKNOWN;

    /**
     * Matching is exact and case-sensitive on the constant name. Null or unrecognized values give
     * UNKNOWN instead of failing deserialization.
     */
    @JsonCreator
    public static CompatibilityReason fromWireValue(String value) {
        return EnumLookup.findByName(values(), value, UNKNOWN);
    }

    /**
     * Whether this reason denotes a client/server version incompatibility. Only the two mismatch reasons qualify;
     * the absence of a reason and the unknown fallback do not.
     */
    public boolean isIncompatible() {
        return this == VERSION_FLOOR_VIOLATED || this == VERSION_MAJOR_MISMATCH;
    }
}
