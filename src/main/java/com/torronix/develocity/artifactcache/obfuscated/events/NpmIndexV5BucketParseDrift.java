/*
 * JFR event for a cacache index-v5 bucket file from which no entry could be parsed, carrying the
 * file's name, its size and how many lines were looked at.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Fired when a cacache index-v5 bucket file produces zero structurally parseable entries; signals possible cacache format drift.")
@Label("Npm Cacache Bucket Parse Drift")
@Name(NpmIndexV5BucketParseDrift.NAME)
@StackTrace(false)
public class NpmIndexV5BucketParseDrift extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.NpmIndexV5BucketParseDrift";

    @Label("File Name")
    @Nullable
    public String fileName = null;

    // Both numeric fields start at -1 so an unset value stays distinguishable from a real zero,
    // such as an empty file or no lines read.
    @Label("File Size Bytes")
    public long fileSizeBytes = -1L;

    @Label("Lines Inspected")
    public int linesInspected = -1;
}
