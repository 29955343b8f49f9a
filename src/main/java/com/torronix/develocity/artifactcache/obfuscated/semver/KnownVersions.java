package com.torronix.develocity.artifactcache.obfuscated.semver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class KnownVersions {

    public static final MajorMinorVersion v0_1 = MajorMinorVersion.parse("0.1");
    public static final MajorMinorVersion v0_2 = MajorMinorVersion.parse("0.2");
    public static final MajorMinorVersion v0_3 = MajorMinorVersion.parse("0.3");
    public static final MajorMinorVersion v0_4 = MajorMinorVersion.parse("0.4");
    public static final MajorMinorVersion v0_5 = MajorMinorVersion.parse("0.5");
    public static final MajorMinorVersion v0_6 = MajorMinorVersion.parse("0.6");
    public static final MajorMinorVersion v1_0 = MajorMinorVersion.parse("1.0");
    public static final MajorMinorVersion v1_1 = MajorMinorVersion.parse("1.1");
    public static final MajorMinorVersion v1_2 = MajorMinorVersion.parse("1.2");
    public static final MajorMinorVersion v1_3 = MajorMinorVersion.parse("1.3");
    public static final MajorMinorVersion v1_4 = MajorMinorVersion.parse("1.4");
    public static final MajorMinorVersion v1_5 = MajorMinorVersion.parse("1.5");
    public static final MajorMinorVersion v1_6 = MajorMinorVersion.parse("1.6");
    /**
     * From here the strings carry a third part; they still go through the same
     * MajorMinorVersion.parse as the two-part ones.
     */
    public static final MajorMinorVersion v1_7_0 = MajorMinorVersion.parse("1.7.0");
    public static final MajorMinorVersion v2_0_0 = MajorMinorVersion.parse("2.0.0");
    public static final MajorMinorVersion v2_1_0 = MajorMinorVersion.parse("2.1.0");
    public static final MajorMinorVersion v2_2_0 = MajorMinorVersion.parse("2.2.0");
    public static final MajorMinorVersion v2_3_0 = MajorMinorVersion.parse("2.3.0");

    /**
     * Ordered oldest to newest. v2_4_0 and the aliases are declared outside this list, so code
     * iterating all never sees them.
     */
    public static final List<MajorMinorVersion> all = Collections.unmodifiableList(Arrays.asList(
            v0_1,
            v0_2,
            v0_3,
            v0_4,
            v0_5,
            v0_6,
            v1_0,
            v1_1,
            v1_2,
            v1_3,
            v1_4,
            v1_5,
            v1_6,
            v1_7_0,
            v2_0_0,
            v2_1_0,
            v2_2_0,
            v2_3_0
    ));

    public static final MajorMinorVersion v2_4_0 = MajorMinorVersion.parse("2.4.0");

    /**
     * The oldest Edge version this client works with. It is the newest version declared here: the
     * client relies on the newest pieces of the Edge API it knows (the v2 check-in with its handshake,
     * the applied trust class and matched image key headers), and nothing in the tree ties those to
     * an older version, so no older Edge is assumed to serve them. Declared below v2_4_0 because
     * static fields initialize in textual order.
     */
    public static final MajorMinorVersion MINIMUM_EDGE_VERSION = v2_4_0;

    // Aliases of the versions above

    public static final MajorMinorVersion v1_1Alias = v1_1;
    /**
     * Aliases are the same instances as their targets, so == and equals agree. Each must stay
     * below its target, since static fields initialize in textual order.
     */
    public static final MajorMinorVersion v1_4Alias = v1_4;
    public static final MajorMinorVersion v1_6Alias = v1_6;
    public static final MajorMinorVersion v2_0Alias = v2_0_0;
    public static final MajorMinorVersion v2_0Alias2 = v2_0_0;
    public static final MajorMinorVersion v2_0Alias3 = v2_0_0;
    public static final MajorMinorVersion v2_3Alias = v2_3_0;
    public static final MajorMinorVersion v2_3Alias2 = v2_3_0;
    public static final MajorMinorVersion v2_2Alias = v2_2_0;
    public static final MajorMinorVersion v2_2Alias2 = v2_2_0;
    public static final MajorMinorVersion v2_2Alias3 = v2_2_0;
    public static final MajorMinorVersion v2_2Alias4 = v2_2_0;
    public static final MajorMinorVersion v2_2Alias5 = v2_2_0;
    public static final MajorMinorVersion v2_3Alias3 = v2_3_0;
    public static final MajorMinorVersion v2_3Alias4 = v2_3_0;
    public static final MajorMinorVersion v2_3Alias5 = v2_3_0;
    public static final MajorMinorVersion v2_3Alias6 = v2_3_0;
    public static final MajorMinorVersion v2_3Alias7 = v2_3_0;

    private KnownVersions() {}
}
