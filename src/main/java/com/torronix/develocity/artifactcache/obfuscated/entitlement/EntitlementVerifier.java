/*
 * Checks a signed entitlement token and reports which cache features it grants. The constructor
 * builds one verifier that accepts only RS256 signatures from the given key, the fixed subject,
 * and time claims within an hour of skew. parse runs that verifier on each token, then copies the
 * issue and expiry instants and turns the "roles" claim into two flags.
 */
package com.torronix.develocity.artifactcache.obfuscated.entitlement;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

public class EntitlementVerifier {

    public record Entitlements(
            Instant issuedAt,
            Instant expiresAt,
            boolean artifactCache,
            boolean setupCache
    ) {
    }

    static final String SUBJECT = "Develocity Artifact Cache CLI Entitlements";

    /**
     * Passed to the verifier as 3600 seconds, so a token that expired up to an hour ago still
     * verifies.
     */
    static final Duration LEEWAY = Duration.ofHours(1);

    private static final String ARTIFACT_CACHE_ROLE = "ARTIFACT_CACHE";

    private static final String SETUP_CACHE_ROLE = "SETUP_CACHE";

    private final JWTVerifier verifier;

    public EntitlementVerifier() {
        this(PublicKeys.defaultPublicKey());
    }

    public EntitlementVerifier(RSAPublicKey publicKey) {
        // The private key is null because this object only verifies and never signs.
        verifier = JWT.require(Algorithm.RSA256(publicKey, null))
            .withSubject(SUBJECT)
            .acceptLeeway(LEEWAY.getSeconds())
            .build();
    }

    public Entitlements parse(String jwtToken) {
        DecodedJWT jwt = verifyToken(jwtToken);

        // Each flag is true only when the exact role string appears somewhere in this list.
        List<String> roles = jwt.getClaim("roles").asList(String.class);

        return new Entitlements(
                jwt.getIssuedAtAsInstant(),
                jwt.getExpiresAtAsInstant(),
                roles.contains(ARTIFACT_CACHE_ROLE),
                roles.contains(SETUP_CACHE_ROLE));
    }

    private DecodedJWT verifyToken(String token) {
        try {
            return verifier.verify(token);
        } catch (JWTVerificationException e) {
            // Malformed tokens, bad signatures, a wrong subject and expiry all arrive here, since
            // the library's decode and claim failures are subtypes of JWTVerificationException.
            throw new RuntimeException("Invalid token", e);
        }
    }

}
