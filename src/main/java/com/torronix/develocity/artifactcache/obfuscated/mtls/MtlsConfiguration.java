package com.torronix.develocity.artifactcache.obfuscated.mtls;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;

/**
 * The client identity for mutual TLS and for signing requests with it: the key managers holding the identity under
 * the alias {@code "mtls-identity"}, the header values of its certificate chain (the client's own certificate first),
 * the host signatures are made for when it is not the server's, and how long a signature stays valid.
 */
public final class MtlsConfiguration {

    public final KeyManagerFactory keyManagerFactory;

    public final List<String> clientCertHeaderValues;

    @Nullable
    private final String signatureHost;

    private final Duration signatureValidity;

    public MtlsConfiguration(KeyManagerFactory keyManagerFactory, List<String> clientCertHeaderValues,
                             @Nullable String signatureHost, Duration signatureValidity) {
        this.keyManagerFactory = keyManagerFactory;
        this.clientCertHeaderValues = clientCertHeaderValues;
        this.signatureHost = signatureHost;
        this.signatureValidity = signatureValidity;
    }

    /**
     * Empty when signatures are made for the host of the server connected to.
     */
    public Optional<String> signatureHost() {
        return Optional.ofNullable(signatureHost);
    }

    public Duration signatureValidity() {
        return signatureValidity;
    }
}
