package com.torronix.develocity.artifactcache.obfuscated.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.obfuscation.KeepRecord;

import java.util.Map;

/**
 * Wire form of the check-existence answer, {@code {"entrySizes":{"<key>": <size in bytes>, …}}}: the sizes of those
 * of the asked keys that are stored. The field is always sent, empty when none is stored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@KeepRecord
public record ExistenceBody(Map<String, Long> entrySizes) {
}
