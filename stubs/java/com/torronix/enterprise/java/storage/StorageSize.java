// A small stand-in for the maker's library com.torronix.enterprise.java.storage, which is not available. It holds
// only the members the artifact cache CLI calls.
package com.torronix.enterprise.java.storage;

import java.util.Locale;

/**
 * An amount of storage in bytes, shown in binary units (e.g. "12.3 MiB").
 */
public final class StorageSize {

    private static final long KILOBYTE = 1000L;
    private static final long KIBIBYTE = 1024L;
    private static final String[] BINARY_UNITS = {"KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    private final long bytes;

    private StorageSize(long bytes) {
        this.bytes = bytes;
    }

    public static StorageSize ofBytes(long bytes) {
        return new StorageSize(bytes);
    }

    /**
     * Decimal megabytes: 1 MB = 1,000,000 bytes.
     */
    public static StorageSize ofMegabytes(long megabytes) {
        return new StorageSize(megabytes * KILOBYTE * KILOBYTE);
    }

    /**
     * Binary mebibytes: 1 MiB = 1,048,576 bytes.
     */
    public static StorageSize ofMebibytes(long mebibytes) {
        return new StorageSize(mebibytes * KIBIBYTE * KIBIBYTE);
    }

    public long getBytes() {
        return bytes;
    }

    /**
     * Sizes below 1 KiB are shown in bytes ("512 B"), larger ones with one decimal in the largest binary unit that
     * keeps the number at or above 1 ("1.5 KiB", "12.3 MiB").
     */
    public String toDisplayString() {
        if (Math.abs(bytes) < KIBIBYTE) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = -1;
        while (Math.abs(value) >= KIBIBYTE && unit < BINARY_UNITS.length - 1) {
            value /= KIBIBYTE;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, BINARY_UNITS[unit]);
    }

    /**
     * The same text as {@link #toDisplayString()}, so a size can go straight into a message.
     */
    @Override
    public String toString() {
        return toDisplayString();
    }
}
