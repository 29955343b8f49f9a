/*
 * Wraps the content cache keys to ask about and serializes them through the shared JSON mapper as
 * the check-existence request body.
 */
package com.torronix.develocity.artifactcache.obfuscated.model;

import com.torronix.develocity.artifactcache.obfuscated.archive.JsonUtils;
import com.torronix.obfuscation.KeepRecord;

import java.util.List;

/**
 * Wire form of the check-existence request, {@code {"keys":[…]}}.
 */
@KeepRecord
public record CheckExistenceRequest(List<String> keys) {

    public static CheckExistenceRequest of(List<String> keys) {
        return new CheckExistenceRequest(keys);
    }

    /**
     * The JSON field is named after the record component, so renaming keys changes the wire form.
     */
    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
