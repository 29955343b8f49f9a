package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType;
import com.torronix.obfuscation.KeepRecord;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The image of a store: per content root type and element type, the group of cache entries that were stored, and
 * per Gradle project workspace and element type, the group of workspace entries. It is written as JSON with the
 * element type names as keys, and stored under the image key.
 *
 * @param createdAt when the store that wrote this image ran
 * @param cacheEntries the stored entries by root type and element type
 * @param workspaceEntries the stored entries by workspace root, its path as
 * {@link com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot#forGradleWorkspace} normalizes it,
 * and element type; empty in an image written before workspaces were stored
 */
@KeepRecord
public record Manifest(
    Instant createdAt,
    Map<BuiltInRootType, Map<ContentElementType.CacheElement, Group>> cacheEntries,
    @JsonSetter(nulls = Nulls.AS_EMPTY) Map<String, Map<ContentElementType.ImageElement, Group>> workspaceEntries
) {

    /**
     * The entries of one element type under one root.
     */
    @KeepRecord
    public record Group(Metadata metadata, List<CacheEntry> entries) {}

    /**
     * What a refresh policy decides on for a group.
     *
     * @param createdAt when the entries of the group were stored
     */
    @KeepRecord
    public record Metadata(Instant createdAt) {}

    /**
     * One stored element.
     *
     * @param path the element's path relative to its content root, with '/' separators
     * @param key the content cache key of the element's archive
     * @param size the archive size in bytes
     */
    @KeepRecord
    public record CacheEntry(String path, String key, long size) {}
}
