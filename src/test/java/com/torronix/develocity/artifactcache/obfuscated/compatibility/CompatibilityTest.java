/*
 * Checks the server side of the handshake in two parts. ApiVersionCompatibility.check compares a
 * client's API version with the server's API version, 2.3.0. ClientIdentity is turned into its
 * header text and read back, including the values the constructor refuses and the headers
 * fromHeader ignores.
 */
package com.torronix.develocity.artifactcache.obfuscated.compatibility;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server-side helpers of the handshake: the compatibility check of a client's API version, and the
 * header form the client identity travels in.
 */
class CompatibilityTest {

    /**
     * The tests compare the client's major version with this one's major, 2.
     */
    private static final ApiVersion SERVER = ApiVersion.parse("2.3.0");

    @Test
    void onlyADifferentMajorVersionIsIncompatible() {
        ApiVersionCompatibility.Result ok = new ApiVersionCompatibility.Result(CompatibilityStatus.OK, CompatibilityReason.REASON_NONE);
        // A client without an identity counts as compatible.
        assertEquals(ok, ApiVersionCompatibility.check(SERVER, Optional.empty()));
        // API 2.9.1 is newer than 2.3.0 but shares major 2, so it is OK.
        assertEquals(ok, ApiVersionCompatibility.check(SERVER, ClientIdentity.fromHeader("cli/1 api=2.9.1")));
        // API 1.9.0 has major 1, not 2, so the result is INCOMPATIBLE with VERSION_MAJOR_MISMATCH.
        assertEquals(new ApiVersionCompatibility.Result(CompatibilityStatus.INCOMPATIBLE, CompatibilityReason.VERSION_MAJOR_MISMATCH),
            ApiVersionCompatibility.check(SERVER, ClientIdentity.fromHeader("cli/1 api=1.9.0")));
    }

    @Test
    void theHeaderFormReadsBackAsWritten() {
        ClientIdentity withCaps = new ClientIdentity("artifact-cache-cli", "1.4.0-SNAPSHOT", ApiVersion.parse("1.0.0-rc.1+build.7"), List.of("a", "b"));
        // The header form is component/version, then api=, then caps= with the capabilities joined
        // by commas.
        assertEquals("artifact-cache-cli/1.4.0-SNAPSHOT api=1.0.0-rc.1+build.7 caps=a,b", withCaps.toHeaderValue());
        // Reading the header back gives an identity equal to the original, pre-release and build
        // parts of the API version included.
        assertEquals(Optional.of(withCaps), ClientIdentity.fromHeader(withCaps.toHeaderValue()));

        ClientIdentity withoutCaps = new ClientIdentity("cli", "a/b", ApiVersion.parse("1.0.0"), List.of());
        // With no capabilities the caps part is left out. The version "a/b" keeps its slash after
        // the first one that ends the component.
        assertEquals("cli/a/b api=1.0.0", withoutCaps.toHeaderValue());
        // Leading, trailing and tab-separated spaces around the parts are accepted.
        assertEquals(Optional.of(withoutCaps), ClientIdentity.fromHeader("  cli/a/b \t api=1.0.0 "));

        // Values the header form cannot carry are refused when the identity is made.
        assertThrows(IllegalArgumentException.class, () -> new ClientIdentity("cli", "1 0", ApiVersion.parse("1.0.0"), List.of()));
        // A capability containing a comma could not be told apart from the separator.
        assertThrows(IllegalArgumentException.class, () -> new ClientIdentity("cli", "1.0", ApiVersion.parse("1.0.0"), List.of("a,b")));
        // With a two-part API version this ends in IllegalStateException, not
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> new ClientIdentity("cli", "1.0", ApiVersion.parse("1.0"), List.of()));
    }

    @Test
    void malformedHeadersAreIgnored() {
        // The headers are, in order: none at all, no api part, a two-part api, a caps list ending
        // in a comma, and a U+2028 line separator inside the text.
        for (String header : new String[] {null, "cli/1.0", "cli/1.0 api=1.0", "cli/1.0 api=1.0.0 caps=a,", "cli/1.0\u2028 api=1.0.0"}) {
            assertTrue(ClientIdentity.fromHeader(header).isEmpty(), header);
        }
    }
}
