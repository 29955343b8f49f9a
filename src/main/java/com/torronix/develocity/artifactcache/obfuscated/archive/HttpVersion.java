package com.torronix.develocity.artifactcache.obfuscated.archive;

/**
 * How the Edge client speaks HTTP, chosen by the hidden HTTP options of the cache commands.
 */
public enum HttpVersion {
    HTTP2_PRIOR_KNOWLEDGE,
    HTTP1_PREFERRED,
    HTTP1_COMPATIBILITY
}
