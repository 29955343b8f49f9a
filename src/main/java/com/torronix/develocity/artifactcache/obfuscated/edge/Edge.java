package com.torronix.develocity.artifactcache.obfuscated.edge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.obfuscation.KeepRecord;

import java.net.URI;

/**
 * An Edge node: its id, the name it is shown by, and the URL its cache is reached at. Also the wire form of the Edge
 * that the server names, {@code {"id":…, "name":…, "url":…}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@KeepRecord
public record Edge(String id, String name, URI url) {
}
