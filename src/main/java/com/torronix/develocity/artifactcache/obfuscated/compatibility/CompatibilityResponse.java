/*
 * Holds the compatibility response as Jackson deserializes it, ignoring unknown JSON properties.
 * The explicit accessors repeat the record's own accessors with @Nullable on the return type, so
 * callers must null-check every field; the enum types map unrecognised wire values to UNKNOWN.
 */
package com.torronix.develocity.artifactcache.obfuscated.compatibility;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.obfuscation.KeepRecord;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * Wire form of the compatibility response. Every field is nullable and unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@KeepRecord
public record CompatibilityResponse(
    @Nullable String serverApiVersion,
    @Nullable String minClientApiVersion,
    @Nullable CompatibilityStatus status,
    @Nullable CompatibilityReason reason
) {
    @Nullable
    public String serverApiVersion() {
        return serverApiVersion;
    }

    @Nullable
    public String minClientApiVersion() {
        return minClientApiVersion;
    }

    @Nullable
    public CompatibilityStatus status() {
        return status;
    }

    @Nullable
    public CompatibilityReason reason() {
        return reason;
    }
}
