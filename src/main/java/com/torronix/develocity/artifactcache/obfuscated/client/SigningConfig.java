/*
 * Builds the settings used to sign requests with a JSON Web Key taken from the mTLS identity: the
 * key, its JWS algorithm, the lowercased host to sign for, the signature validity and the client
 * certificate header values. fromConfiguration extracts the key from the configured key managers
 * and passes it to create. create derives the algorithm from that key, resolves the host, and
 * splits the certificate header list into its first entry and the rest. Invalid configuration
 * surfaces as IllegalArgumentException from these steps.
 */
package com.torronix.develocity.artifactcache.obfuscated.client;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionOptions;
import com.torronix.develocity.artifactcache.obfuscated.mtls.MtlsConfiguration;

class SigningConfig {

    /**
     * When built through fromConfiguration, this key holds the public key of the first chain
     * certificate together with the matching private key.
     */
    final JWK signingKey;

    /**
     * Derived from signingKey by algorithmFor rather than configured separately.
     */
    final JWSAlgorithm algorithm;

    final String signatureHost; // lowercased host
    final Duration signatureValidity;
    final String clientCertHeaderValue; // first client certificate header value
    /**
     * A subList view backed by the configured header list; it is empty when only one certificate
     * value is configured.
     */
    final List<String> clientCertChainHeaderValues; // remaining certificate header values of the chain

    SigningConfig(JWK signingKey, JWSAlgorithm algorithm, String signatureHost, Duration signatureValidity, String clientCertHeaderValue, List<String> clientCertChainHeaderValues) {
        this.signingKey = signingKey;
        this.algorithm = algorithm;
        this.signatureHost = signatureHost;
        this.signatureValidity = signatureValidity;
        this.clientCertHeaderValue = clientCertHeaderValue;
        this.clientCertChainHeaderValues = clientCertChainHeaderValues;
    }

    static SigningConfig fromConfiguration(ConnectionOptions connectionSpec, MtlsConfiguration mtlsConfiguration) {
        return create(connectionSpec, mtlsConfiguration, extractSigningKey(mtlsConfiguration));
    }

    static SigningConfig create(ConnectionOptions connectionSpec, MtlsConfiguration mtlsConfiguration, JWK signingKey) {
        JWSAlgorithm algorithm = algorithmFor(signingKey);

        // An explicitly configured signature host wins, otherwise the server host from the
        // connection options is used; Locale.ROOT keeps lowercasing independent of the default
        // locale's case rules.
        String host = mtlsConfiguration.signatureHost().orElseGet(() -> resolveHost(connectionSpec)).toLowerCase(Locale.ROOT);

        // Arguments are evaluated left to right, so firstCertificate rejects an empty certificate
        // list before any SigningConfig is created.
        return new SigningConfig(
                signingKey,
                algorithm,
                host,
                mtlsConfiguration.signatureValidity(),
                firstCertificate(mtlsConfiguration.clientCertHeaderValues),
                remainingCertificates(mtlsConfiguration.clientCertHeaderValues)
        );
    }

    private static String resolveHost(ConnectionOptions connectionSpec) {
        return connectionSpec.server.host();
    }

    private static JWK extractSigningKey(MtlsConfiguration mtlsConfiguration) {
        // Takes the first X509KeyManager that holds the alias with a private key and a non-empty
        // chain; managers lacking the alias are skipped.
        for (KeyManager keyManager : mtlsConfiguration.keyManagerFactory.getKeyManagers()) {
            if (keyManager instanceof X509KeyManager) {
                X509KeyManager x509KeyManager = (X509KeyManager) keyManager;

                // The alias is fixed, so the identity must be stored under exactly this name.
                PrivateKey privateKey = x509KeyManager.getPrivateKey("mtls-identity");
                X509Certificate[] certificateChain = x509KeyManager.getCertificateChain("mtls-identity");

                if (privateKey != null && certificateChain != null && certificateChain.length > 0) {
                    // The public half comes from the leaf certificate, which is the first chain
                    // element, and must belong to the same key family as the private key.
                    PublicKey publicKey = certificateChain[0].getPublicKey();

                    if (privateKey instanceof RSAPrivateKey && publicKey instanceof RSAPublicKey) {
                        return new RSAKey.Builder((RSAPublicKey) publicKey)
                            .privateKey(privateKey)
                            .build();
                    } else if (privateKey instanceof ECPrivateKey && publicKey instanceof ECPublicKey) {
                        ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
                        ECPrivateKey ecPrivateKey = (ECPrivateKey) privateKey;
                        // The curve comes from the private key's EC parameters and later decides
                        // between ES256, ES384 and ES512 in algorithmFor.
                        return new ECKey.Builder(Curve.forECParameterSpec(ecPrivateKey.getParams()), ecPublicKey)
                            .privateKey(privateKey)
                            .build();
                    } else {
                        // A usable alias with a mismatched or non-RSA/EC key pair fails
                        // immediately instead of falling through to later key managers.
                        throw new IllegalArgumentException("Unsupported key type: " + privateKey.getClass().getName());
                    }
                }
            }
        }
        // Reached when no X509KeyManager holds a usable key and chain under the alias, including
        // when there are no key managers at all.
        throw new IllegalArgumentException("No private key found");
    }

    private static String firstCertificate(List<String> clientCertHeaderValues) {
        if (clientCertHeaderValues.isEmpty()) {
            throw new IllegalArgumentException("No client certificate found in configuration");
        }
        return clientCertHeaderValues.get(0);
    }

    private static List<String> remainingCertificates(List<String> clientCertHeaderValues) {
        if (clientCertHeaderValues.isEmpty()) {
            throw new IllegalArgumentException("No client certificate found in configuration");
        }
        // For header values [leaf, intermediate, root] this returns [intermediate, root]; for a
        // single value it returns an empty list.
        return clientCertHeaderValues.subList(1, clientCertHeaderValues.size());
    }

    private static JWSAlgorithm algorithmFor(JWK jwk) {
        // An algorithm already set on the JWK is used only if it is a JWS algorithm; otherwise the
        // key type decides.
        Algorithm algorithm = jwk.getAlgorithm();
        if (algorithm instanceof JWSAlgorithm) {
            return (JWSAlgorithm) algorithm;
        } else if (jwk instanceof RSAKey) {
            // RSA keys without an explicit algorithm sign with RSASSA-PSS over SHA-256, not with
            // RS256.
            return JWSAlgorithm.PS256;
        } else if (jwk instanceof ECKey) {
            Curve curve = ((ECKey) jwk).getCurve();
            // Each supported curve maps to the ECDSA algorithm of matching size, so P-521 pairs
            // with ES512.
            if (Curve.P_256.equals(curve)) {
                return JWSAlgorithm.ES256;
            } else if (Curve.P_384.equals(curve)) {
                return JWSAlgorithm.ES384;
            } else if (Curve.P_521.equals(curve)) {
                return JWSAlgorithm.ES512;
            } else {
                throw new IllegalArgumentException("Unsupported EC curve: " + curve);
            }
        } else {
            throw new IllegalArgumentException("Unsupported key type: " + jwk.getKeyType());
        }
    }
}
