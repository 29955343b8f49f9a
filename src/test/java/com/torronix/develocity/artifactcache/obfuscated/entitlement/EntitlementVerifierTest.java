/*
 * Generates one RSA key pair before all tests, builds a verifier around its public half and signs
 * JSON Web Tokens with the java-jwt library to exercise parse: role mapping and the subject,
 * signature and expiry checks. The token helper always sets the issued-at time to NOW, so the
 * expected Entitlements carry NOW as their first field. NOW is truncated to whole seconds because
 * JWT dates hold seconds, and an untruncated instant would not compare equal after the round trip.
 */
package com.torronix.develocity.artifactcache.obfuscated.entitlement;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The rules a check-in token must meet. The tokens are signed with a key pair made here, for a verifier made here
 * with its public half; the product's own verifier refuses them, as it refuses every token.
 */
class EntitlementVerifierTest {

    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    /**
     * Set once in makeTestKeys and shared by every test; only the token helper uses the private
     * half.
     */
    private static KeyPair testKeys;
    private static EntitlementVerifier testVerifier;

    @BeforeAll
    static void makeTestKeys() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA keys for RS256 signing.
        generator.initialize(2048);
        testKeys = generator.generateKeyPair();
        testVerifier = new EntitlementVerifier((RSAPublicKey) testKeys.getPublic());
    }

    @Test
    void rolesGrantTheCaches() {
        EntitlementVerifier.Entitlements artifactOnly = testVerifier.parse(token(EntitlementVerifier.SUBJECT, NOW.plus(Duration.ofDays(1)), "ARTIFACT_CACHE"));
        // With only ARTIFACT_CACHE, the first boolean is true and the second is false.
        assertEquals(new EntitlementVerifier.Entitlements(NOW, NOW.plus(Duration.ofDays(1)), true, false), artifactOnly);

        // Role names match exactly.
        EntitlementVerifier.Entitlements setupOnly = testVerifier.parse(token(EntitlementVerifier.SUBJECT, NOW.plus(Duration.ofDays(1)), "artifact_cache", "SETUP_CACHE"));
        assertEquals(new EntitlementVerifier.Entitlements(NOW, NOW.plus(Duration.ofDays(1)), false, true), setupOnly);
    }

    @Test
    void theSubjectTheSignatureAndTheExpiryAreChecked() {
        // Within the hour of leeway an expired token still passes.
        testVerifier.parse(token(EntitlementVerifier.SUBJECT, NOW.minus(Duration.ofMinutes(50)), "ARTIFACT_CACHE"));

        // Seventy minutes past expiry is beyond the leeway, so the token is refused.
        assertInvalid(testVerifier, token(EntitlementVerifier.SUBJECT, NOW.minus(Duration.ofMinutes(70)), "ARTIFACT_CACHE"));
        // A wrong subject is refused even with a valid signature and expiry.
        assertInvalid(testVerifier, token("Some other entitlements", NOW.plus(Duration.ofDays(1)), "ARTIFACT_CACHE"));
        String token = token(EntitlementVerifier.SUBJECT, NOW.plus(Duration.ofDays(1)), "ARTIFACT_CACHE");
        // Keeps the header and payload up to and including the last dot and puts a different
        // signature segment after them, so only the signature check can fail.
        assertInvalid(testVerifier, token.substring(0, token.lastIndexOf('.') + 1) + "c2lnbmF0dXJl");
    }

    @Test
    void theDefaultVerifierRefusesEveryToken() {
        assertInvalid(new EntitlementVerifier(), token(EntitlementVerifier.SUBJECT, NOW.plus(Duration.ofDays(1)), "ARTIFACT_CACHE", "SETUP_CACHE"));
    }

    /**
     * Signs with RS256 using both halves of the test pair; the roles go into an array claim named
     * roles.
     */
    private static String token(String subject, Instant expiresAt, String... roles) {
        return JWT.create()
            .withSubject(subject)
            .withIssuedAt(NOW)
            .withExpiresAt(expiresAt)
            .withArrayClaim("roles", roles)
            .sign(Algorithm.RSA256((RSAPublicKey) testKeys.getPublic(), (RSAPrivateKey) testKeys.getPrivate()));
    }

    private static void assertInvalid(EntitlementVerifier verifier, String token) {
        // parse must throw a RuntimeException or a subclass whose message is exactly Invalid
        // token, for each kind of failure tested here.
        assertEquals("Invalid token", assertThrows(RuntimeException.class, () -> verifier.parse(token)).getMessage());
    }
}
