package com.torronix.develocity.artifactcache.obfuscated.compatibility;

import com.fasterxml.jackson.annotation.JsonCreator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.regex.Pattern;

import com.torronix.develocity.artifactcache.obfuscated.version.AbstractVersion;
import com.torronix.develocity.artifactcache.obfuscated.version.VersionNumber;

/**
 * Version of the REST API, parsed from a SemVer 2.0.0 string.
 */
@SuppressFBWarnings(
    value = "REDOS",
    justification = "PATTERN is the official semver.org pattern. Each repeated segment is delimited by a "
        + "literal '.' or '+' that the segment's own character class excludes, so the inner and outer quantifiers "
        + "can never re-partition the same substring two ways; matching is linear in input length."
)
public final class ApiVersion extends AbstractVersion {

    /**
     * The official SemVer 2.0.0 pattern.
     */
    private static final Pattern SEMVER_PATTERN = Pattern.compile(
        "(?:0|[1-9]\\d*)\\.(?:0|[1-9]\\d*)\\.(?:0|[1-9]\\d*)(?:-(?:0|[1-9]\\d*|\\d*[A-Za-z-][0-9A-Za-z-]*)(?:\\.(?:0|[1-9]\\d*|\\d*[A-Za-z-][0-9A-Za-z-]*))*)?(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?"
    );

    /**
     * Longer strings count as invalid even if they match the pattern.
     */
    private static final int MAX_LENGTH = 64;

    /**
     * A NumberFormatException from parsing falls back to the result of parsing null instead of
     * propagating.
     */
    @JsonCreator
    public static ApiVersion parse(@com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable String version) {
        try {
            return new ApiVersion(VersionNumber.parse(version));
        } catch (NumberFormatException e) {
            return new ApiVersion(VersionNumber.parse(null));
        }
    }

    private ApiVersion(VersionNumber version) {
        super(version, SEMVER_PATTERN);
    }

    @Override
    public boolean isValid() {
        // asString may return null, so it is checked before the length and the superclass check.
        String s = asString();
        return s != null
            && s.length() <= MAX_LENGTH
            && super.isValid();
    }

    /**
     * Returns this instance if {@link #isValid() valid}, otherwise throws {@link IllegalStateException}.
     */
    public ApiVersion requireValid() {
        if (!isValid()) {
            throw new IllegalStateException(
                "Version " + asString() + " is not a valid API version"
            );
        }
        return this;
    }

    public boolean isBefore(ApiVersion that) {
        return compareVersions(that) < 0;
    }

    public boolean isAfter(ApiVersion that) {
        return compareVersions(that) > 0;
    }

    public boolean isNotBefore(ApiVersion that) {
        return compareVersions(that) >= 0;
    }

    public boolean isNotAfter(ApiVersion that) {
        return compareVersions(that) <= 0;
    }

    /**
     * Compares two SemVer pre-release qualifiers using SemVer 2.0.0 §11 rules:
     * dot-separated identifiers, numeric identifiers compared numerically and rank below alphanumeric ones,
     * alphanumeric identifiers compared lexically in ASCII, and — when all leading identifiers are equal — a shorter
     * qualifier ranking below a longer one.
     */
    private static int compareDotted(String a, String b) {
        // The -1 limit keeps trailing empty identifiers, so "rc." has two parts and differs from
        // "rc".
        String[] xs = a.split("\\.", -1);
        String[] ys = b.split("\\.", -1);
        int n = Math.min(xs.length, ys.length);
        for (int i = 0; i < n; i++) {
            int d = compareIdentifier(xs[i], ys[i]);
            if (d != 0) {
                return d;
            }
        }
        // When all shared identifiers are equal, the shorter list ranks lower: "alpha" <
        // "alpha.1".
        return Integer.compare(xs.length, ys.length);
    }

    /**
     * Compares two dot-separated identifiers per SemVer 2.0.0 §11, respecting the "numeric identifiers always
     * have lower precedence than alphanumeric identifiers" rule. The check is character-class based rather than
     * "parses as a long", so arbitrarily long numeric identifiers still rank below alphanumeric ones.
     */
    private static int compareIdentifier(String a, String b) {
        boolean aNumeric = isNumericIdentifier(a);
        boolean bNumeric = isNumericIdentifier(b);
        if (aNumeric && bNumeric) {
            // Valid SemVer disallows leading zeros in numeric identifiers, so length comparison and lexical
            // comparison give the numeric ordering.
            if (a.length() != b.length()) {
                // For example "9" vs "10": length 1 < 2 gives 9 < 10, whereas a plain string
                // comparison would put "10" first.
                return Integer.compare(a.length(), b.length());
            }
            return a.compareTo(b);
        }
        if (aNumeric) {
            return -1;
        }
        if (bNumeric) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static boolean isNumericIdentifier(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        // The empty string is not numeric and falls through to the lexical comparison.
        return !s.isEmpty();
    }

    /**
     * Compares two API versions. Invalid versions sort lowest. For valid versions, numeric components are compared first;
     * pre-release qualifiers (SemVer 2.0.0 §11) break ties when all numeric components are equal.
     *
     * <p>Per SemVer 2.0.0 §11, a version with a pre-release qualifier ranks below the same version without one.
     */
    public int compareVersions(ApiVersion that) {
        // Boolean.compare ranks false below true, so any invalid version sorts below any valid
        // one. Two invalid versions go on to the numeric components.
        int byValid = Boolean.compare(this.isValid(), that.isValid());
        if (byValid != 0) {
            return byValid;
        }

        int byMajor = Long.compare(this.getMajor(), that.getMajor());
        if (byMajor != 0) {
            return byMajor;
        }

        int byMinor = Long.compare(this.getMinor(), that.getMinor());
        if (byMinor != 0) {
            return byMinor;
        }

        int byMicro = Long.compare(this.getMicro(), that.getMicro());
        if (byMicro != 0) {
            return byMicro;
        }

        int byPatch = Long.compare(this.getPatch(), that.getPatch());
        if (byPatch != 0) {
            return byPatch;
        }

        String thisQualifier = this.getQualifier();
        String thatQualifier = that.getQualifier();
        // No qualifier ranks above any qualifier: 1.0.0 > 1.0.0-rc.1.
        if (thisQualifier == null) {
            return thatQualifier == null ? 0 : 1;
        }
        if (thatQualifier == null) {
            return -1;
        }
        return compareDotted(thisQualifier, thatQualifier);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ApiVersion)) {
            return false;
        }

        ApiVersion that = (ApiVersion) o;
        // Uses the same fields as compareVersions and hashCode; keep all three in sync so that
        // equal objects compare as 0.
        return this.isValid() == that.isValid()
            && this.getMajor() == that.getMajor()
            && this.getMinor() == that.getMinor()
            && this.getMicro() == that.getMicro()
            && this.getPatch() == that.getPatch()
            && Objects.equals(this.getQualifier(), that.getQualifier());
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            isValid(),
            getMajor(), getMinor(), getMicro(), getPatch(),
            getQualifier()
        );
    }

    @Override
    public String toString() {
        String s = super.asString();
        return s != null
            ? s
            : "<unknown api version>";
    }

    @Override
    public int compareTo(AbstractVersion that) {
        // The cast throws ClassCastException for other AbstractVersion subtypes; the four
        // overrides below behave the same way.
        return compareVersions((ApiVersion) that);
    }

    @Override
    public boolean isNewerThan(AbstractVersion that) {
        return isAfter((ApiVersion) that);
    }

    @Override
    public boolean isOlderThan(AbstractVersion that) {
        return isBefore((ApiVersion) that);
    }

    @Override
    public boolean isAtMost(AbstractVersion that) {
        return isNotAfter((ApiVersion) that);
    }

    @Override
    public boolean isAtLeast(AbstractVersion that) {
        return isNotBefore((ApiVersion) that);
    }

}
