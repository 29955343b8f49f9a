/*
 * Passes compatibility answers, parsed from JSON as an Edge sends them, to
 * HandshakeMessages.reportHandshakeResult and checks the printed output. The client API version
 * varies per call and the Edge version is fixed at 2.4.0. Each call clears the buffer first, so a
 * test sees only that call's output. A result is one of three kinds: a warning starting with "⚠️
 * ", no output at all, or a ConnectionErrors that stops the connection.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.exception.ConnectionErrors;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.ApiVersion;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.CompatibilityResponse;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.semver.MajorMinorVersion;
import com.torronix.enterprise.cli.Console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How the CLI reacts to the compatibility handshake of a check-in answer, read from its wire form.
 */
class HandshakeMessagesTest {

    /**
     * Receives both console streams; report resets it before every call.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Ansi.OFF keeps escape codes out of the text that is compared.
     */
    private final ConsoleLogger logger = new ConsoleLogger(
        new Console(new PrintStream(console, true, StandardCharsets.UTF_8), new PrintStream(console, true, StandardCharsets.UTF_8), CommandLine.Help.Ansi.OFF),
        false);

    @Test
    void anUpgradeIsRecommendedOnlyToAnOlderClient() {
        // Arguments are status, reason, server API, minimum client API and client API. A client at
        // 1.0.0 below the server's 1.1.0 is warned.
        assertWarns("This Artifact Cache CLI version", report("UPGRADE_RECOMMENDED", "REASON_NONE", "1.1.0", "1.0.0", "1.0.0"));
        // A client already at the server's version is not told to upgrade.
        assertSilent(report("UPGRADE_RECOMMENDED", "REASON_NONE", "1.1.0", "1.0.0", "1.1.0"));
        // An unparseable server version gives nothing to compare, so there is no output.
        assertSilent(report("UPGRADE_RECOMMENDED", "REASON_NONE", "not a version", "1.0.0", "1.0.0"));
        // A client with no API version is never warned.
        assertSilent(report("UPGRADE_RECOMMENDED", "REASON_NONE", "1.1.0", "1.0.0", null));
    }

    @Test
    void aVersionFloorStopsOnlyAClientBelowIt() {
        // A client at 1.1.9 is below the minimum of 1.2.0, so reporting throws, and the message
        // names both versions.
        ConnectionErrors below = assertThrows(ConnectionErrors.class, () -> report("INCOMPATIBLE", "VERSION_FLOOR_VIOLATED", "1.5.0", "1.2.0", "1.1.9"));
        assertTrue(below.getMessage().contains("(api 1.1.9) is below the minimum API version (api 1.2.0)"), below::getMessage);
        // A pre-release ranks below its release.
        assertThrows(ConnectionErrors.class, () -> report("INCOMPATIBLE", "VERSION_FLOOR_VIOLATED", "1.5.0", "1.2.0", "1.2.0-rc.1"));

        // A client exactly at the floor passes even though the status says INCOMPATIBLE.
        assertSilent(report("INCOMPATIBLE", "VERSION_FLOOR_VIOLATED", "1.5.0", "1.2.0", "1.2.0"));
        // Without a minimum, or without a client version, the floor check cannot fail.
        assertSilent(report("INCOMPATIBLE", "VERSION_FLOOR_VIOLATED", "1.5.0", null, "1.1.0"));
        assertSilent(report("INCOMPATIBLE", "VERSION_FLOOR_VIOLATED", "1.5.0", "1.2.0", null));
    }

    @Test
    void aMajorMismatchStopsOnlyADifferentMajor() {
        // Server API 2.0.0 against client 1.4.0 means the client is on the older major, so the
        // message asks for a CLI upgrade.
        ConnectionErrors older = assertThrows(ConnectionErrors.class, () -> report("INCOMPATIBLE", "VERSION_MAJOR_MISMATCH", "2.0.0", "1.0.0", "1.4.0"));
        assertTrue(older.getMessage().contains("is on an incompatible major API version") && older.getMessage().contains("Upgrade the Artifact Cache CLI"), older::getMessage);
        // Client 2.0.0 against server API 1.9.0 means the client is newer, and the message names
        // the Edge version 2.4.0 passed in report.
        ConnectionErrors newer = assertThrows(ConnectionErrors.class, () -> report("INCOMPATIBLE", "VERSION_MAJOR_MISMATCH", "1.9.0", "1.0.0", "2.0.0"));
        assertTrue(newer.getMessage().contains("is newer than what this") && newer.getMessage().contains("(Edge 2.4.0, api 1.9.0)"), newer::getMessage);

        // Both sides on major 1 means the mismatch is not confirmed, so nothing is printed.
        assertSilent(report("INCOMPATIBLE", "VERSION_MAJOR_MISMATCH", "1.9.0", "1.0.0", "1.0.0"));
    }

    @Test
    void otherAnswersOnlyWarnOrPassSilently() {
        // An incompatible answer with no reason only warns and says that no reason was reported.
        assertWarns("for a reason it does not recognize (none reported)", report("INCOMPATIBLE", "REASON_NONE", "1.0.0", "1.0.0", "1.0.0"));
        // A reason string the enum lacks is read as UNKNOWN and only warns.
        assertWarns("for a reason it does not recognize (UNKNOWN)", report("INCOMPATIBLE", "A_NEW_REASON", "1.0.0", "1.0.0", "1.0.0"));
        // An OK status is silent even when the versions would clash.
        assertSilent(report("OK", "VERSION_MAJOR_MISMATCH", "9.0.0", "9.0.0", "1.0.0"));
    }

    /**
     * Reports a handshake as the Edge sends it, for a client of the given API version (none when null), and returns
     * what was printed.
     */
    private String report(String status, String reason, String serverApiVersion, String minClientApiVersion, String clientApiVersion) {
        // A null version is written as JSON null through quoted, so the field is still present but
        // has no value.
        String json = "{\"status\":\"%s\",\"reason\":\"%s\",\"serverApiVersion\":%s,\"minClientApiVersion\":%s}"
            .formatted(status, reason, quoted(serverApiVersion), quoted(minClientApiVersion));
        // Cleared first, so the returned text covers only this call.
        console.reset();
        // A null client version becomes Optional.empty() instead of being parsed.
        HandshakeMessages.reportHandshakeResult(JsonUtils.fromJson(json, CompatibilityResponse.class),
            Optional.ofNullable(clientApiVersion).map(ApiVersion::parse), Optional.of(MajorMinorVersion.parse("2.4.0")), logger);
        return console.toString(StandardCharsets.UTF_8);
    }

    private static String quoted(String value) {
        // For example, "1.2.0" becomes "\"1.2.0\"" and null becomes the bare word null.
        return value == null ? "null" : "\"" + value + "\"";
    }

    private static void assertWarns(String expected, String printed) {
        // The warning prefix must open the output, not merely appear somewhere in it.
        assertTrue(printed.startsWith("⚠️ ") && printed.contains(expected), printed);
    }

    private static void assertSilent(String printed) {
        // Silent means the buffer is exactly empty after the call.
        assertEquals("", printed);
    }
}
