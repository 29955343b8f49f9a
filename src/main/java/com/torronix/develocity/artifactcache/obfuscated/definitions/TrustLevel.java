/*
 * Defines two trust levels and attaches no data or behavior to them.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

public enum TrustLevel {

    TRUSTED,

    UNTRUSTED,

}
