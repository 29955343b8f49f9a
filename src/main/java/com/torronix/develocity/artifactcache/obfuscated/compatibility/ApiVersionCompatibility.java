package com.torronix.develocity.artifactcache.obfuscated.compatibility;

import java.util.Optional;

/**
 * Version-compatibility detection between a server and a client.
 */
public final class ApiVersionCompatibility {

    private ApiVersionCompatibility() {
    }

    /**
     * Outcome of a compatibility check: the coarse status and the fine reason.
     */
    public record Result(CompatibilityStatus status, CompatibilityReason reason) {}

    /**
     * Checks compatibility for the given server/client pair; an absent client counts as compatible.
     *
     * <p>Only a mismatch of major versions is evaluated.
     */
    public static Result check(ApiVersion serverApiVersion, Optional<ClientIdentity> client) {
        // The OK result is built even when a client is present; it is only returned when none is.
        return client
            .map(c -> checkClient(serverApiVersion, c))
            .orElse(new Result(CompatibilityStatus.OK, CompatibilityReason.REASON_NONE));
    }

    /**
     * Only the major numbers are compared, so minor, patch and qualifier differences all count as
     * OK. This method never returns VERSION_FLOOR_VIOLATED or UPGRADE_RECOMMENDED.
     */
    public static Result checkClient(ApiVersion serverApiVersion, ClientIdentity client) {
        if (client.apiVersion().getMajor() != serverApiVersion.getMajor()) {
            return new Result(CompatibilityStatus.INCOMPATIBLE, CompatibilityReason.VERSION_MAJOR_MISMATCH);
        }
        return new Result(CompatibilityStatus.OK, CompatibilityReason.REASON_NONE);
    }

}
