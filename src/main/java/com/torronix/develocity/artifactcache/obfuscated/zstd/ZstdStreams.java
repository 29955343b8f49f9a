/*
 * Creates zstd-jni compressing and decompressing streams that borrow buffers from the library's
 * shared recycling pool and, having no finalizer, must be closed to free native memory; it also
 * recognises zstd data by a frame's four leading magic bytes.
 */
package com.torronix.develocity.artifactcache.obfuscated.zstd;

import com.github.luben.zstd.RecyclingBufferPool;
import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdInputStreamNoFinalizer;
import com.github.luben.zstd.ZstdOutputStreamNoFinalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ZstdStreams {

    // The zstd frame magic number in the byte order it has at the start of a frame.
    private static final byte[] magicPrefix = toBytes(Integer.reverseBytes(Zstd.magicNumber()));

    private ZstdStreams() {
    }

    public static OutputStream newCompressor(OutputStream out) throws IOException {
        return new ZstdOutputStreamNoFinalizer(out, RecyclingBufferPool.INSTANCE);
    }

    public static OutputStream newCompressor(OutputStream out, int level) throws IOException {
        return new ZstdOutputStreamNoFinalizer(out, RecyclingBufferPool.INSTANCE, level);
    }

    public static OutputStream newCompressor(OutputStream out, int level, boolean autoflush) throws IOException {
        ZstdOutputStreamNoFinalizer stream = new ZstdOutputStreamNoFinalizer(out, RecyclingBufferPool.INSTANCE, level);
        // With autoflush on, each flush ends the current frame, so data flushed so far can be
        // decoded without closing the stream.
        stream.setCloseFrameOnFlush(autoflush);
        return stream;
    }

    public static InputStream newDecompressor(InputStream in) throws IOException {
        return new ZstdInputStreamNoFinalizer(in, RecyclingBufferPool.INSTANCE);
    }

    public static boolean hasZstdMagic(byte[] data) {
        if (data.length < 4) {
            return false;
        }
        return data[0] == magicPrefix[0] &&
                data[1] == magicPrefix[1] &&
                data[2] == magicPrefix[2] &&
                data[3] == magicPrefix[3];
    }

    /**
     * Writes the int most significant byte first; because magicPrefix passes in the byte-reversed
     * magic number, the array comes out in the little-endian order a frame stores.
     */
    private static byte[] toBytes(int value) {
        return new byte[]{
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value
        };
    }
}
