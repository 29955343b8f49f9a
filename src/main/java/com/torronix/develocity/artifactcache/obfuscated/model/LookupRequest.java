package com.torronix.develocity.artifactcache.obfuscated.model;

import com.torronix.develocity.artifactcache.obfuscated.archive.JsonUtils;
import com.torronix.obfuscation.KeepRecord;

import java.util.List;

/**
 * Wire form of the lookup-latest request, {@code {"prefixes":[…]}}. The order of the prefixes is kept: the Edge
 * answers with the newest image of the first prefix that has one.
 */
@KeepRecord
public record LookupRequest(List<String> prefixes) {

    public static LookupRequest create(List<String> prefixes) {
        return new LookupRequest(prefixes);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
