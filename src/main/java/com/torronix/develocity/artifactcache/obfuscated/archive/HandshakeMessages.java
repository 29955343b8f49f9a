/*
 * Turns the compatibility response from a deployment handshake into console messages or a fatal
 * connection error. reportHandshake supplies this CLI's own API version and delegates to
 * reportHandshakeResult, which branches on the status. An upgrade recommendation is warned on only
 * when the client is older than the server, and an incompatible status is routed by reason to a
 * minimum-version check or a major-version check. Each check parses the version strings first;
 * when parsing fails or the comparison does not confirm the problem, it logs at debug level and
 * returns instead of throwing.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.exception.ConnectionErrors;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.ApiVersion;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.ClientIdentity;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.CompatibilityReason;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.CompatibilityResponse;
import com.torronix.develocity.artifactcache.obfuscated.compatibility.CompatibilityStatus;
import com.torronix.develocity.artifactcache.obfuscated.semver.MajorMinorVersion;

import java.util.Optional;

final class HandshakeMessages {

    /**
     * Base troubleshooting link; specific pages are reached by appending a suffix, as in
     * TOO_OLD_HELP_URL and the two -cli-version-too-old uses below.
     */
    private static final String HELP_URL = "https://docs.example/help/artifact-cache-cli-troubleshooting";

    private static final String TOO_OLD_HELP_URL = HELP_URL + "-deployment-too-old";

    /**
     * Empty when EdgeCacheClient.CLIENT_IDENTITY is empty; then the upgrade branch only logs at
     * debug level and the incompatible branch returns early without throwing.
     */
    private static final Optional<ApiVersion> CLIENT_API_VERSION =
        EdgeCacheClient.CLIENT_IDENTITY.map(ClientIdentity::apiVersion);

    /**
     * Used only as display text, so a missing version prints as unknown.
     */
    private static final String CLI_VERSION = EdgeCacheClient.CLI_VERSION.orElse("unknown");

    private HandshakeMessages() {
    }

    /**
     * Logs the handshake outcome using this CLI's own API version. See {@link #reportHandshakeResult} for the full logic.
     */
    static void reportHandshake(
        CompatibilityResponse handshake,
        Optional<MajorMinorVersion> edgeVersion,
        ConsoleLogger consoleLogger
    ) {
        reportHandshakeResult(handshake, CLIENT_API_VERSION, edgeVersion, consoleLogger);
    }

    /**
     * Compares the client's API version against what the deployment reports, using the handshake {@code status}. An upgrade
     * recommendation is logged. An incompatible status is matched on its reason code:
     * {@link CompatibilityReason#VERSION_FLOOR_VIOLATED VERSION_FLOOR_VIOLATED} and any other recognized reason each get a tailored
     * message, throwing via {@link ConnectionErrors#fatal} when the client really is the wrong version. A {@code null} or unrecognized
     * reason is warned on.
     */
    static void reportHandshakeResult(
        CompatibilityResponse handshake,
        Optional<ApiVersion> clientApiVersion,
        Optional<MajorMinorVersion> edgeVersion,
        ConsoleLogger consoleLogger
    ) {
        // Only UPGRADE_RECOMMENDED and INCOMPATIBLE produce any output; every other status returns
        // silently at the INCOMPATIBLE check below.
        CompatibilityStatus status = handshake.status();
        if (status == CompatibilityStatus.UPGRADE_RECOMMENDED) {
            // Only prompt for an upgrade when this client is older than the deployment's API version.
            Optional<ApiVersion> serverVersion = parseApiVersion(handshake.serverApiVersion());
            // A missing or unparseable server version cannot be compared, so the recommendation is
            // reduced to a debug line.
            if (serverVersion.isEmpty()) {
                consoleLogger.debugFormatted(
                    "This Develocity deployment recommended an upgrade, but its reported API version (%s) could not be verified. "
                        + "Proceeding anyway.",
                    describeUnparseable(handshake.serverApiVersion())
                );
                return;
            }
            // An unknown client version counts as not older, so there is no warning; the warning
            // is reached only when isBefore confirms the client is behind the server.
            if (clientApiVersion.isEmpty() || !clientApiVersion.get().isBefore(serverVersion.get())) {
                consoleLogger.debugFormatted(
                    "This Develocity deployment recommended an upgrade (api %s), but this Artifact Cache CLI's api version (%s) is not "
                        + "older than it. Proceeding anyway.",
                    serverVersion.get().asString(),
                    formatClientApiVersion(clientApiVersion)
                );
                return;
            }
            // Names the CLI, client API, Edge and server API versions; any absent one prints as
            // unknown.
            consoleLogger.warnFormatted(
                "This Artifact Cache CLI version %s (api %s) is older than this Develocity deployment (Edge %s, api %s) recommends. "
                    + "Consider upgrading. See %s for details.",
                CLI_VERSION,
                formatClientApiVersion(clientApiVersion),
                formatEdgeVersion(edgeVersion),
                serverVersion.get().asString(),
                HELP_URL
            );
            return;
        }

        if (status != CompatibilityStatus.INCOMPATIBLE) {
            return;
        }

        CompatibilityReason reason = handshake.reason();
        // A null or unrecognized reason never throws. In the message, both null and REASON_NONE
        // print as none reported; any other reason prints itself.
        if (reason == null || !reason.isIncompatible()) {
            // The reason is missing or not one this client recognizes: warn rather than throw.
            consoleLogger.warnFormatted(
                "This Artifact Cache CLI version %s (api %s) received an incompatible handshake from this Develocity deployment (Edge %s) "
                    + "for a reason it does not recognize (%s). Consider upgrading. See %s for details.",
                CLI_VERSION,
                formatClientApiVersion(clientApiVersion),
                formatEdgeVersion(edgeVersion),
                reason != null && reason != CompatibilityReason.REASON_NONE
                    ? reason
                    : "none reported",
                HELP_URL
            );
            return;
        }

        reportIncompatibleReason(reason, handshake, clientApiVersion, edgeVersion, consoleLogger);
    }

    /**
     * Dispatches a recognized incompatible reason; each target throws only after confirming the
     * mismatch from parsed versions.
     */
    private static void reportIncompatibleReason(
        CompatibilityReason reason,
        CompatibilityResponse handshake,
        Optional<ApiVersion> clientApiVersion,
        Optional<MajorMinorVersion> edgeVersion,
        ConsoleLogger consoleLogger
    ) {
        // Every check below compares against the client version, so without it nothing can be
        // confirmed and the handshake is let through.
        if (clientApiVersion.isEmpty()) {
            consoleLogger.debug(
                "This Artifact Cache CLI's own api version could not be determined for an incompatible handshake. Proceeding anyway."
            );
            return;
        }
        // VERSION_FLOOR_VIOLATED is judged against minClientApiVersion; every other recognized
        // reason falls to the major-version comparison against serverApiVersion.
        if (reason == CompatibilityReason.VERSION_FLOOR_VIOLATED) {
            reportVersionFloorViolation(handshake.minClientApiVersion(), clientApiVersion.get(), edgeVersion, consoleLogger);
            return;
        }
        reportServerIncompatible(handshake.serverApiVersion(), clientApiVersion.get(), edgeVersion, consoleLogger);
    }

    /**
     * Throws when this client's API version is below the deployment's reported minimum. When the minimum cannot be parsed or the
     * client is not below it, this logs and proceeds.
     */
    private static void reportVersionFloorViolation(
        @Nullable String minClientApiVersion,
        ApiVersion clientApiVersion,
        Optional<MajorMinorVersion> edgeVersion,
        ConsoleLogger consoleLogger
    ) {
        // A null minimum and a malformed one both end up empty here and are only logged.
        Optional<ApiVersion> minVersion = parseApiVersion(minClientApiVersion);
        if (minVersion.isEmpty()) {
            consoleLogger.debugFormatted(
                "This Develocity deployment reported a version floor violation, but its minimum client API version (%s) could not be "
                    + "verified. Proceeding anyway.",
                describeUnparseable(minClientApiVersion)
            );
            return;
        }
        // Throws only when isBefore reports the client below the minimum; otherwise the floor
        // claim is logged and ignored.
        if (!clientApiVersion.isBefore(minVersion.get())) {
            consoleLogger.debugFormatted(
                "This Develocity deployment reported a version floor violation, but this Artifact Cache CLI's api version (%s) is not below "
                    + "the deployment's reported minimum (%s). Proceeding anyway.",
                clientApiVersion.asString(),
                minVersion.get().asString()
            );
            return;
        }
        // ConnectionErrors.fatal returns the exception that this method throws; the message points
        // at the CLI-version-too-old page.
        throw ConnectionErrors.fatal(
            ("This Artifact Cache CLI version %s (api %s) is below the minimum API version (api %s) this Develocity deployment (Edge %s) currently accepts. "
                + "Upgrade the Artifact Cache CLI. See %s for details.").formatted(
                    CLI_VERSION,
                    clientApiVersion.asString(),
                    minVersion.get().asString(),
                    formatEdgeVersion(edgeVersion),
                    HELP_URL + "-cli-version-too-old"
                )
        );
    }

    /**
     * Throws via {@link ConnectionErrors#fatal} when this client and the server API version differ by major version. When the server
     * version cannot be parsed or the majors are the same, this logs and proceeds.
     */
    private static void reportServerIncompatible(
        @Nullable String serverApiVersion,
        ApiVersion clientApiVersion,
        Optional<MajorMinorVersion> edgeVersion,
        ConsoleLogger consoleLogger
    ) {
        // An unparseable server version makes the major comparison impossible, so this proceeds.
        Optional<ApiVersion> serverVersion = parseApiVersion(serverApiVersion);
        if (serverVersion.isEmpty()) {
            consoleLogger.debugFormatted(
                "This Develocity deployment reported an incompatible handshake (%s), but the server's reported API version (%s) could not "
                    + "be verified. Proceeding anyway.",
                CompatibilityReason.VERSION_MAJOR_MISMATCH,
                describeUnparseable(serverApiVersion)
            );
            return;
        }
        // Only majors are compared: client 2.1 against server 2.7 proceeds, while client 2.1
        // against server 3.0 throws.
        if (clientApiVersion.getMajor() == serverVersion.get().getMajor()) {
            consoleLogger.debugFormatted(
                "This Develocity deployment reported an incompatible handshake (%s), but this Artifact Cache CLI's api version (%s) is not "
                    + "on a different major version than the deployment's reported api version (%s). Proceeding anyway.",
                CompatibilityReason.VERSION_MAJOR_MISMATCH,
                clientApiVersion.asString(),
                serverVersion.get().asString()
            );
            return;
        }
        // Reached only when the majors differ; describeVersionMismatch picks which side must be
        // upgraded.
        throw ConnectionErrors.fatal(describeVersionMismatch(serverVersion.get(), clientApiVersion, edgeVersion));
    }

    /**
     * Parses an API version string from the handshake, returning {@link Optional#empty()} when it cannot be parsed so callers proceed
     * rather than block.
     */
    private static Optional<ApiVersion> parseApiVersion(@Nullable String apiVersion) {
        try {
            // Only IllegalStateException is converted to empty; any other exception from parse or
            // requireValid propagates to the caller.
            return Optional.of(ApiVersion.parse(apiVersion).requireValid());
        } catch (IllegalStateException ex) {
            return Optional.empty();
        }
    }

    private static String describeVersionMismatch(
        ApiVersion serverApiVersion,
        ApiVersion clientApiVersion,
        Optional<MajorMinorVersion> edgeVersion
    ) {
        String edgeText = formatEdgeVersion(edgeVersion);
        // Called only when the majors differ, so the fallback means the client major is lower.
        // Client 3 against server 2 asks for a deployment upgrade; client 1 against server 2 asks
        // for a CLI upgrade.
        if (clientApiVersion.getMajor() > serverApiVersion.getMajor()) {
            return ("This Artifact Cache CLI version %s (api %s) is newer than what this Develocity deployment supports "
                + "(Edge %s, api %s). Upgrade Develocity and the Edge deployment, not the CLI. See %s for details.").formatted(
                    CLI_VERSION,
                    clientApiVersion.asString(),
                    edgeText,
                    serverApiVersion.asString(),
                    TOO_OLD_HELP_URL
                );
        }
        // The -cli-version-too-old suffix is shared with the minimum-version error, so both point
        // users to the same page.
        return ("This Artifact Cache CLI version %s (api %s) is on an incompatible major API version with this Develocity deployment "
            + "(Edge %s, api %s). Upgrade the Artifact Cache CLI. See %s for details.").formatted(
                CLI_VERSION,
                clientApiVersion.asString(),
                edgeText,
                serverApiVersion.asString(),
                HELP_URL + "-cli-version-too-old"
            );
    }

    /**
     * Describes a version that could not be parsed: "unknown" when it is missing, "unparseable" otherwise.
     */
    private static String describeUnparseable(@Nullable String version) {
        // The raw text of a malformed version is never echoed; the message shows only whether the
        // version was null.
        return version == null ? "unknown" : "unparseable";
    }

    private static String formatEdgeVersion(Optional<MajorMinorVersion> edgeVersion) {
        // An Edge version flagged isUnknown prints the same as an absent one; otherwise
        // EdgeCacheClient.formatVersion renders it.
        return edgeVersion
            .filter(version -> !version.isUnknown())
            .map(EdgeCacheClient::formatVersion)
            .orElse("unknown");
    }

    private static String formatClientApiVersion(Optional<ApiVersion> clientApiVersion) {
        // An absent client version prints as unknown.
        return clientApiVersion.map(ApiVersion::asString).orElse("unknown");
    }
}
