package com.torronix.develocity.artifactcache.obfuscated.version;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * A version of the form {@code major[.minor[.micro[.patch]]][-qualifier][+build]}, e.g. {@code 2.4.0} or
 * {@code 1.0.0-rc.1}. Missing numeric parts count as 0.
 *
 * <p>The text is kept as given, so {@link #toString()} returns exactly what was parsed and a subclass of
 * {@link AbstractVersion} can check it against its own pattern.
 */
public final class VersionNumber {

    /**
     * What a missing or empty version string parses to. Its text is null, so it is told apart from
     * a parsed {@code 0.0.0}.
     */
    static final VersionNumber UNKNOWN = new VersionNumber(null, 0, 0, 0, 0, null);

    private static final int MAX_NUMERIC_PARTS = 4;

    @Nullable
    private final String text;
    private final int major;
    private final int minor;
    private final int micro;
    private final int patch;
    @Nullable
    private final String qualifier;

    private VersionNumber(@Nullable String text, int major, int minor, int micro, int patch, @Nullable String qualifier) {
        this.text = text;
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.patch = patch;
        this.qualifier = qualifier;
    }

    /**
     * Parses a version string. Null and the empty string give the unknown version; anything else whose numeric
     * parts are not digits, or that has more than four of them, throws {@link NumberFormatException}.
     */
    public static VersionNumber parse(@Nullable String version) {
        if (version == null || version.isEmpty()) {
            return UNKNOWN;
        }
        // Build metadata after '+' takes no part in comparisons, as in SemVer; the qualifier runs
        // from the first '-' up to it.
        int buildStart = version.indexOf('+');
        String withoutBuild = buildStart < 0 ? version : version.substring(0, buildStart);
        int qualifierStart = withoutBuild.indexOf('-');
        String numbers = qualifierStart < 0 ? withoutBuild : withoutBuild.substring(0, qualifierStart);
        String qualifier = qualifierStart < 0 ? null : withoutBuild.substring(qualifierStart + 1);

        // The -1 limit keeps empty parts, so "1..0" and "1." fail instead of passing as "1.0".
        String[] parts = numbers.split("\\.", -1);
        if (parts.length > MAX_NUMERIC_PARTS) {
            throw new NumberFormatException("Too many numeric parts in version: " + version);
        }
        int[] values = new int[MAX_NUMERIC_PARTS];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return new VersionNumber(version, values[0], values[1], values[2], values[3], qualifier);
    }

    public boolean isUnknown() {
        return text == null;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMicro() {
        return micro;
    }

    public int getPatch() {
        return patch;
    }

    @Nullable
    public String getQualifier() {
        return qualifier;
    }

    /**
     * Numeric parts first; when they are equal, a version without a qualifier ranks above one with a qualifier
     * (a release above its pre-release), and two qualifiers compare as strings.
     */
    int compareTo(VersionNumber that) {
        int byNumbers = Integer.compare(major, that.major);
        if (byNumbers == 0) {
            byNumbers = Integer.compare(minor, that.minor);
        }
        if (byNumbers == 0) {
            byNumbers = Integer.compare(micro, that.micro);
        }
        if (byNumbers == 0) {
            byNumbers = Integer.compare(patch, that.patch);
        }
        if (byNumbers != 0) {
            return byNumbers;
        }
        if (qualifier == null) {
            return that.qualifier == null ? 0 : 1;
        }
        if (that.qualifier == null) {
            return -1;
        }
        return qualifier.compareTo(that.qualifier);
    }

    /**
     * The text as parsed, e.g. "1.0.0"; "unknown" for the unknown version.
     */
    @Override
    public String toString() {
        return text == null ? "unknown" : text;
    }
}
