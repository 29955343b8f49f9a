/*
 * Major.minor version built from a VersionNumber together with the two-part pattern handed to
 * AbstractVersion; every static factory ends in parse.
 */
package com.torronix.develocity.artifactcache.obfuscated.semver;

import com.torronix.develocity.artifactcache.obfuscated.version.AbstractVersion;
import com.torronix.develocity.artifactcache.obfuscated.version.VersionNumber;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.regex.Pattern;

// SECRD is triggered on pattern but it has been manually confirmed to not introduce DoS vulnerability
@SuppressFBWarnings(value = "SECRD", justification = "Pattern regex has been manually confirmed to not introduce DoS vulnerability")
public final class MajorMinorVersion extends AbstractVersion<MajorMinorVersion> {

    private static final Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)");

    public static MajorMinorVersion parse(String version) {
        return new MajorMinorVersion(VersionNumber.parse(version));
    }

    public static MajorMinorVersion parseHeader(String headerValue) {
        String[] headerItems = headerValue.split(","); // comma-separated list; the last item is used
        // A header made only of commas, such as ",", splits into an empty array, so the empty
        // string is parsed; for "1.0, 2.3" the trimmed last item "2.3" is parsed.
        String lastItem = headerItems.length < 1
                ? ""
                : headerItems[headerItems.length - 1].trim();
        try {
            return parse(lastItem);
        } catch (NumberFormatException e) {
            return parse("");
        }
    }

    public static MajorMinorVersion of(long major, long minor) {
        // The narrowing casts keep only the low 32 bits, so a long above Integer.MAX_VALUE becomes
        // a different, possibly negative, int.
        return of((int) major, (int) minor);
    }

    public static MajorMinorVersion of(int major, int minor) {
        return parse(String.format("%d.%d", major, minor));
    }

    private MajorMinorVersion(VersionNumber version) {
        super(version, pattern);
    }

    @Override
    public String toString() {
        return super.asString();
    }
}
