package com.torronix.develocity.artifactcache.obfuscated.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.CompatibilityResponse;
import com.torronix.obfuscation.KeepRecord;

/**
 * Wire form of the check-in v2 answer, {@code {"token":…, "handshake":…}}. Either may be missing; the caller treats a
 * missing token as a bad answer and a missing handshake as none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@KeepRecord
public record CheckInBody(@Nullable String token, @Nullable CompatibilityResponse handshake) {
}
