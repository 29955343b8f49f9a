package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.fasterxml.jackson.databind.JsonNode;
import com.torronix.develocity.artifactcache.obfuscated.archive.JsonUtils;
import com.torronix.develocity.artifactcache.obfuscated.definitions.FilterFactory;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmIndexV5BucketParseDrift;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Filters the bucket files of npm's {@code _cacache/index-v5} so that the stored index keeps only the buckets that
 * point at stored content.
 * <p>
 * A bucket file holds one entry per line, {@code <hash>\t<json>}, whose JSON names the content by its
 * {@code integrity}, e.g. {@code sha512-<base64>}. That content lives in
 * {@code _cacache/content-v2/sha512/<hex 0-2>/<hex 2-4>/<rest of hex>}.
 */
public final class NpmIndexFilterFactory implements FilterFactory {

    private final NpmContentFilter tarballFilter;
    private final NpmContentFilter indexFilter;

    private NpmIndexFilterFactory(NpmContentFilter tarballFilter, NpmContentFilter indexFilter) {
        this.tarballFilter = tarballFilter;
        this.indexFilter = indexFilter;
    }

    /**
     * Content is filtered only when both journals exist; with one of them missing, all content is stored, and so is
     * the whole index.
     *
     * @return the factory, or {@link Optional#empty()} when the index needs no filtering
     */
    public static Optional<FilterFactory> create(Optional<NpmContentFilter> tarballFilter, Optional<NpmContentFilter> indexFilter) {
        if (tarballFilter.isEmpty() || indexFilter.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new NpmIndexFilterFactory(tarballFilter.get(), indexFilter.get()));
    }

    /**
     * @param indexDirectory the {@code _cacache/index-v5} directory
     */
    @Override
    public Predicate<Path> createFilter(Path indexDirectory) {
        Path contentDirectory = indexDirectory.toAbsolutePath().resolveSibling("content-v2");
        return bucketFile -> pointsAtStoredContent(bucketFile, contentDirectory);
    }

    /**
     * Keeps a bucket when one of its entries points at content that is stored. A bucket without a single parseable
     * entry is kept and reported, since its format is not understood.
     */
    private boolean pointsAtStoredContent(Path bucketFile, Path contentDirectory) {
        byte[] bucket = readBucket(bucketFile);
        List<String> lines = new String(bucket, StandardCharsets.UTF_8).lines().toList();
        int parsedEntries = 0;
        for (String line : lines) {
            Optional<JsonNode> entry = parseEntry(line);
            if (entry.isEmpty()) {
                continue;
            }
            parsedEntries++;
            // Removed entries have a null integrity and point at no content.
            JsonNode integrity = entry.get().path("integrity");
            if (integrity.isTextual() && anyContentStored(integrity.asText(), contentDirectory)) {
                return true;
            }
        }
        if (parsedEntries == 0) {
            NpmIndexV5BucketParseDrift event = new NpmIndexV5BucketParseDrift();
            event.fileName = bucketFile.getFileName().toString();
            event.fileSizeBytes = bucket.length;
            event.linesInspected = lines.size();
            event.commit();
            return true;
        }
        return false;
    }

    private static byte[] readBucket(Path bucketFile) {
        try {
            return Files.readAllBytes(bucketFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Optional<JsonNode> parseEntry(String line) {
        int tab = line.indexOf('\t');
        if (tab < 0) {
            return Optional.empty();
        }
        try {
            JsonNode entry = JsonUtils.getDefaultMapper().readTree(line.substring(tab + 1));
            return entry != null && entry.isObject() ? Optional.of(entry) : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * An integrity may list several hashes separated by spaces, each {@code <algorithm>-<base64>[?<options>]}.
     */
    private boolean anyContentStored(String integrity, Path contentDirectory) {
        for (String hash : integrity.trim().split("\\s+")) {
            int dash = hash.indexOf('-');
            if (dash <= 0) {
                continue;
            }
            int options = hash.indexOf('?');
            String digest = options < 0 ? hash.substring(dash + 1) : hash.substring(dash + 1, options);
            String hex;
            try {
                hex = HexFormat.of().formatHex(Base64.getDecoder().decode(digest));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (hex.length() <= 4) {
                continue;
            }
            Path content = contentDirectory.resolve(hash.substring(0, dash))
                .resolve(hex.substring(0, 2))
                .resolve(hex.substring(2, 4))
                .resolve(hex.substring(4));
            // The same rule as for the content itself: either journal keeps it.
            if (tarballFilter.accepts(content) || indexFilter.accepts(content)) {
                return true;
            }
        }
        return false;
    }
}
