/*
 * Provides one shared Jackson ObjectMapper and thin helpers that write values as JSON text and
 * read them back from strings or files. Checked exceptions pass through Unchecked, so callers
 * declare none. The mapper adds Optional and java.time support, writes dates as text, and installs
 * custom map-key handling for content element types. On write, each such key becomes its getName()
 * value. On read, keys declared as CacheElement or ImageElement are looked up by name in an index
 * built from the listed content enums and singletons, and unrecognized names map to
 * UnknownElement.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType.ManifestImageElement;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType.UnknownElement;
import com.torronix.develocity.artifactcache.obfuscated.definitions.CypressContent;
import com.torronix.develocity.artifactcache.obfuscated.definitions.GradleContent;
import com.torronix.develocity.artifactcache.obfuscated.definitions.LocalProjectContent;
import com.torronix.develocity.artifactcache.obfuscated.definitions.MavenContent;
import com.torronix.develocity.artifactcache.obfuscated.definitions.NpmContent;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PipContent;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PlaywrightContent;
import com.torronix.develocity.artifactcache.obfuscated.definitions.SonarContent;
import com.torronix.develocity.artifactcache.obfuscated.json.Json;
import com.torronix.develocity.artifactcache.obfuscated.util.Unchecked;
import com.torronix.obfuscation.jackson.ObfuscationSafetyVerificationModule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Built once during class initialization. getDefaultMapper hands out this same instance, so
     * any configuration change a caller makes affects every other user.
     */
    private static final ObjectMapper DEFAULT_MAPPER = createMapper();

    public static ObjectMapper getDefaultMapper() {
        return DEFAULT_MAPPER;
    }

    public static String toJson(Object value) {
        return Unchecked.get(() -> getDefaultMapper().writeValueAsString(value));
    }

    public static <T> T fromJson(String content, Class<T> valueType) {
        return Unchecked.get(() -> getDefaultMapper().readValue(content, valueType));
    }

    public static <T> T readJsonFile(Path file, Class<T> valueType) {
        // Reads through file.toFile(), so the Path must belong to the default file system.
        return Unchecked.get(() -> getDefaultMapper().readValue(file.toFile(), valueType));
    }

    private static ObjectMapper createMapper() {
        ContentKeySerializer keySerializer = new ContentKeySerializer();
        // A single stateless serializer instance is registered for each content type that may
        // appear as a map key; key deserializers are registered only for the CacheElement and
        // ImageElement key types.
        SimpleModule module = new SimpleModule()
            .addKeySerializer(ContentElementType.class, keySerializer)
            .addKeySerializer(GradleContent.class, keySerializer)
            .addKeySerializer(MavenContent.class, keySerializer)
            .addKeySerializer(NpmContent.class, keySerializer)
            .addKeySerializer(PipContent.class, keySerializer)
            .addKeySerializer(PlaywrightContent.class, keySerializer)
            .addKeySerializer(SonarContent.class, keySerializer)
            .addKeySerializer(CypressContent.class, keySerializer)
            .addKeySerializer(ContentElementType.UnknownElement.class, keySerializer)
            .addKeySerializer(ContentElementType.ManifestImageElement.class, keySerializer)
            .addKeySerializer(LocalProjectContent.class, keySerializer)
            .addKeyDeserializer(ContentElementType.CacheElement.class, new ContentKeyDeserializer())
            .addKeyDeserializer(ContentElementType.ImageElement.class, new ContentKeyDeserializer());
        // Json.createMapper supplies the base mapper. Jdk8Module handles Optional and
        // JavaTimeModule handles java.time types. Disabling the two timestamp features makes dates
        // serialize as ISO-8601 text instead of numbers.
        return Json.createMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .registerModule(module)
            .registerModule(new ObfuscationSafetyVerificationModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS);
    }

    /**
     * Registered as a key serializer, so serialize is called for map keys and must write a field
     * name rather than a value.
     */
    private static final class ContentKeySerializer extends JsonSerializer<ContentElementType> {

        @Override
        public void serialize(ContentElementType value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            writeKey(value, generator, provider);
        }

        public void writeKey(ContentElementType value, JsonGenerator generator, SerializerProvider provider) {
            // getName() is the key text written, the same string the deserializer's index looks
            // up, so known types round-trip.
            Unchecked.run(() -> generator.writeFieldName(value.getName()));
        }
    }

    private static final class ContentKeyDeserializer extends KeyDeserializer {

        /**
         * Built once when this nested class initializes. A duplicate name makes buildIndex throw,
         * and because createMapper instantiates this class, that failure surfaces while
         * DEFAULT_MAPPER is being created.
         */
        private static final Map<String, ContentElementType> CONTENT_NAME_INDEX = buildIndex();

        @Override
        public Object deserializeKey(String key, DeserializationContext ctxt) {
            // Names with no index entry do not fail the read. All of them map to the single
            // UnknownElement instance, so several unknown keys in one map collapse onto one entry.
            return findType(key).orElseGet(UnknownElement::instance);
        }

        private static Optional<ContentElementType> findType(String key) {
            return Optional.ofNullable(CONTENT_NAME_INDEX.get(key));
        }

        private static Map<String, ContentElementType> buildIndex() {
            // Insertion order keeps registration deterministic; Map.copyOf then yields an
            // immutable map for lookups.
            Map<String, ContentElementType> byContentName = new LinkedHashMap<>();
            registerTypes(byContentName, GradleContent.values());
            registerTypes(byContentName, MavenContent.values());
            registerTypes(byContentName, NpmContent.values());
            registerTypes(byContentName, PipContent.values());
            registerTypes(byContentName, PlaywrightContent.values());
            registerTypes(byContentName, SonarContent.values());
            registerTypes(byContentName, CypressContent.values());
            registerTypes(byContentName, LocalProjectContent.values());
            // The UnknownElement and ManifestImageElement singletons are indexed by their own
            // names too, so those names read back as the same instances.
            registerTypes(byContentName, UnknownElement.instance(), ManifestImageElement.instance());
            return Map.copyOf(byContentName);
        }

        private static void registerTypes(Map<String, ContentElementType> byContentName, ContentElementType... types) {
            for (ContentElementType type : types) {
                String contentName = type.getName();
                // putIfAbsent returns the earlier type when a name is already taken. Two types
                // sharing a name such as x, even from different enums, therefore throw instead of
                // one silently replacing the other.
                ContentElementType existing = byContentName.putIfAbsent(contentName, type);
                if (existing != null) {
                    throw new IllegalStateException("Conflicting contentName mapping for '" + contentName + "': " + existing + " vs " + type);
                }
            }
        }
    }
}
