package com.torronix.develocity.artifactcache.obfuscated.support;

/**
 * Picks the noun that goes with a count. Only the noun is returned; callers print the count themselves.
 */
public final class Plurals {

    private Plurals() {
    }

    /**
     * The plural is the singular with an "s" appended, e.g. "image" and "images".
     */
    public static String format(long count, String singular) {
        return format(count, singular, singular + "s");
    }

    /**
     * Only a count of exactly 1 takes the singular; 0 takes the plural ("0 entries").
     */
    public static String format(long count, String singular, String plural) {
        return count == 1 ? singular : plural;
    }
}
