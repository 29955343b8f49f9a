package com.torronix.develocity.artifactcache.obfuscated.digest;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 64-bit fingerprint of an absolute path, made by folding the two halves of its MD5 digest.
 *
 * <p>Not usable for security.
 */
public final class PathFingerprint {

    private PathFingerprint() {
    }

    /**
     * Returns the 64-bit fingerprint of the normalized {@code absolutePath}.
     */
    public static long fingerprint(Path absolutePath) {
        // Normalizing first makes "/a/./b" and "/a/b" fingerprint alike. The String overload skips
        // this, so raw strings must already be normalized to match.
        return fingerprint(absolutePath.normalize().toString());
    }

    public static long fingerprint(String absolutePath) {
        // md5Digest returns a fresh instance per call, so concurrent callers never share one
        // digest's state.
        byte[] digest = md5Digest().digest(absolutePath.getBytes(StandardCharsets.UTF_8));
        long hi = readLong(digest, 0);
        long lo = readLong(digest, 8);
        // XOR folds 128 bits to 64, e.g. low bytes 0xF0 ^ 0x0F give 0xFF. Distinct paths can still
        // collide.
        return hi ^ lo;
    }

    @SuppressFBWarnings(value = {"WEAK_MESSAGE_DIGEST_MD5", "SECMD5"},
            justification = "Used as a 64-bit path fingerprint, not for security")
    private static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available on this JVM", e);
        }
    }

    // Reads 8 bytes starting at offset as a big-endian long.
    private static long readLong(byte[] bytes, int offset) {
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            // Masking with 0xFF stops a negative byte from sign-extending over the bits already
            // shifted in.
            value = (value << 8) | (bytes[offset + i] & 0xFFL);
        }
        return value;
    }
}
