package com.torronix.develocity.artifactcache.restorerecord;

import com.torronix.obfuscation.KeepRecord;

/**
 * The Edge that served a restore.
 *
 * @param uri the Edge's URL
 * @param name the Edge's name
 */
@KeepRecord
public record RestoreRecordEdge(String uri, String name) {}
