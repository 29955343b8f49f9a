package com.torronix.develocity.artifactcache.obfuscated.accesskey;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * A place access keys are read from. Each source holds {@code host=key} pairs; nothing is read until
 * {@link #toRegistry()}, so a registry built later sees the keys as they are then.
 */
public final class AccessKeySource {

    /**
     * The file of a key directory, one {@code host=key} line per host.
     */
    static final String KEYS_FILE = "keys.properties";

    private final Supplier<Map<String, String>> keys;

    private AccessKeySource(Supplier<Map<String, String>> keys) {
        this.keys = keys;
    }

    /**
     * The keys every run has before any is configured: none.
     */
    public static AccessKeySource defaults() {
        return new AccessKeySource(Map::of);
    }

    /**
     * Keys given as one value, {@code host=key} pairs separated by {@code ;}, e.g.
     * {@code ci.example.com=abc;edge.example.com=def}. A null value holds no keys.
     */
    public static AccessKeySource fromValue(@Nullable String value) {
        return new AccessKeySource(() -> parsePairs(value));
    }

    /**
     * Keys from the {@value #KEYS_FILE} file of a directory. A directory without that file holds no keys.
     */
    public static AccessKeySource fromDirectory(File directory) {
        return new AccessKeySource(() -> readKeysFile(directory.toPath().resolve(KEYS_FILE)));
    }

    /**
     * The sources are tried in list order: for a host, the first source that has a key for it wins.
     */
    public static AccessKeySource combined(List<AccessKeySource> sources) {
        List<AccessKeySource> inOrder = List.copyOf(sources);
        return new AccessKeySource(() -> {
            Map<String, String> combinedKeys = new LinkedHashMap<>();
            inOrder.forEach(source -> source.keys.get().forEach(combinedKeys::putIfAbsent));
            return combinedKeys;
        });
    }

    public AccessKeyRegistry toRegistry() {
        return new AccessKeyRegistry(keys.get());
    }

    private static Map<String, String> parsePairs(@Nullable String value) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (value == null) {
            return pairs;
        }
        for (String pair : value.split(";")) {
            // Split at the first '=' only, so a key may itself contain '='. A part without one,
            // such as the empty part after a trailing ';', holds no key.
            int separator = pair.indexOf('=');
            if (separator > 0) {
                pairs.putIfAbsent(pair.substring(0, separator).trim(), pair.substring(separator + 1).trim());
            }
        }
        return pairs;
    }

    private static Map<String, String> readKeysFile(Path keysFile) {
        Map<String, String> keysByHost = new LinkedHashMap<>();
        if (!Files.isRegularFile(keysFile)) {
            return keysByHost;
        }
        Properties properties = new Properties();
        IoSupport.runUnchecked(() -> {
            try (Reader reader = Files.newBufferedReader(keysFile, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        });
        properties.stringPropertyNames().forEach(host -> keysByHost.put(host, properties.getProperty(host)));
        return keysByHost;
    }
}
