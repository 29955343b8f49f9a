/*
 * Supplies one shared Jackson ObjectMapper built at class load, plus a factory that returns
 * independent mappers with the same settings.
 */
package com.torronix.develocity.artifactcache.obfuscated.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class Json {

    private static final ObjectMapper MAPPER = createMapper();

    private Json() {}

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /**
     * Creates an ObjectMapper that omits null properties, sorts map entries by key
     * and ignores unknown properties.
     */
    public static ObjectMapper createMapper() {
        // Sorting map keys gives identical JSON text for equal maps, and ignoring unknown
        // properties lets a reader accept payloads that carry added fields.
        return new ObjectMapper()
                .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
                .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
