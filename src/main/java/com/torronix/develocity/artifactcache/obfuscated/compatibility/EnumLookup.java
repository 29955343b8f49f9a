package com.torronix.develocity.artifactcache.obfuscated.compatibility;

/**
 * Returns a declared constant whose {@link Enum#name() name} matches {@code value}, falling back to
 * {@code unknown} for any name it does not know.
 */
final class EnumLookup {

    private EnumLookup() {
    }

    /**
     * Linear scan with exact, case-sensitive comparison. A null value never matches, so unknown is
     * returned.
     */
    static <E extends Enum<E>> E findByName(E[] values, String value, E unknown) {
        for (E c : values) {
            if (c.name().equals(value)) {
                return c;
            }
        }
        return unknown;
    }
}
