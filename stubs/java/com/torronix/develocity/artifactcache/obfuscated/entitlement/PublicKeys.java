package com.torronix.develocity.artifactcache.obfuscated.entitlement;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * Stand-in for the key that check-in tokens are verified with. The issuer's public key cannot be had, so this class
 * holds no issuer's key at all, and every token is refused: {@link EntitlementVerifier} then fails each check-in
 * with "Invalid token", and the licence check stays in force.
 *
 * <p>The key it hands out has a modulus drawn at random on each call, not a product of primes that anyone chose,
 * so no private key exists for it and no token can be signed to match it.
 */
final class PublicKeys {

    private static final int MODULUS_BITS = 2048;

    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    private PublicKeys() {
    }

    static RSAPublicKey defaultPublicKey() {
        // setBit keeps the modulus at full length and odd, as an RSA modulus is; its factors are
        // known to no one.
        BigInteger modulus = new BigInteger(MODULUS_BITS, new SecureRandom())
            .setBit(MODULUS_BITS - 1)
            .setBit(0);
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, PUBLIC_EXPONENT));
        } catch (GeneralSecurityException e) {
            // Every JDK provides RSA key factories, so this is not expected.
            throw new IllegalStateException("RSA keys are not supported", e);
        }
    }
}
