package com.torronix.develocity.artifactcache.obfuscated.archive;

import java.util.HexFormat;

/**
 * Lower-case hex form of digests, which become content cache keys.
 */
final class HexEncoding {

    private HexEncoding() {
    }

    static String encode(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
