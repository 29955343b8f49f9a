package com.torronix.develocity.artifactcache.obfuscated.version;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.regex.Pattern;

/**
 * A {@link VersionNumber} with the pattern its kind of version must match to be valid.
 *
 * <p>Comparisons use the numeric parts and the qualifier only; validity takes no part in them, so a subclass that
 * wants invalid versions ordered differently overrides them.
 *
 * @param <T> the concrete version type, so that versions compare only with their own kind
 */
public abstract class AbstractVersion<T extends AbstractVersion<T>> implements Comparable<T> {

    private final VersionNumber version;
    private final Pattern pattern;

    protected AbstractVersion(VersionNumber version, Pattern pattern) {
        this.version = version;
        this.pattern = pattern;
    }

    /**
     * The version text as parsed, or null when the version is unknown.
     */
    @Nullable
    public String asString() {
        return version.isUnknown() ? null : version.toString();
    }

    /**
     * The whole text must match the pattern, not just a part of it.
     */
    public boolean isValid() {
        String text = asString();
        return text != null && pattern.matcher(text).matches();
    }

    public boolean isUnknown() {
        return version.isUnknown();
    }

    public int getMajor() {
        return version.getMajor();
    }

    public int getMinor() {
        return version.getMinor();
    }

    public int getMicro() {
        return version.getMicro();
    }

    public int getPatch() {
        return version.getPatch();
    }

    @Nullable
    public String getQualifier() {
        return version.getQualifier();
    }

    @Override
    public int compareTo(T that) {
        return version.compareTo(((AbstractVersion<?>) that).version);
    }

    public boolean isNewerThan(T that) {
        return compareTo(that) > 0;
    }

    public boolean isOlderThan(T that) {
        return compareTo(that) < 0;
    }

    public boolean isAtMost(T that) {
        return compareTo(that) <= 0;
    }

    public boolean isAtLeast(T that) {
        return compareTo(that) >= 0;
    }
}
