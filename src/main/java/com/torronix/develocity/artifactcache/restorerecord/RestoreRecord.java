package com.torronix.develocity.artifactcache.restorerecord;

import com.torronix.obfuscation.KeepRecord;

import java.util.List;

/**
 * What one restore put into a build tool's cache, as the build tool's side reads it back: which Edge served it, when,
 * and the artifacts it restored.
 *
 * @param edge the Edge that served the restore
 * @param createdAt when the restore ran, as an ISO-8601 instant
 * @param artifacts the {@code PathFingerprint}s of the restored artifact files, ascending and without duplicates
 */
@KeepRecord
public record RestoreRecord(RestoreRecordEdge edge, String createdAt, List<Long> artifacts) {}
