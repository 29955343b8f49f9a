package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;
import com.torronix.develocity.artifactcache.obfuscated.zstd.ZstdStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The stored form of an image: its text compressed with zstd. Decoding also reads an image stored as plain text,
 * which is told apart by the missing zstd frame magic.
 */
final class ContentCodec {

    private ContentCodec() {
    }

    static byte[] encode(String content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IoSupport.runUnchecked(() -> {
            try (OutputStream out = ZstdStreams.newCompressor(bytes)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        });
        return bytes.toByteArray();
    }

    static String decode(byte[] stored) {
        if (!ZstdStreams.hasZstdMagic(stored)) {
            return new String(stored, StandardCharsets.UTF_8);
        }
        return IoSupport.unchecked(() -> {
            try (InputStream in = ZstdStreams.newDecompressor(new ByteArrayInputStream(stored))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
    }
}
