/*
 * Pairs an X.509 certificate chain with the private key that belongs to it, as an immutable value.
 * Both must be non-null at construction, and the getters return the stored references.
 */
package com.zenmetor.ubiquitous.appliance;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

/**
 * Holds an X.509 certificate chain and its private key.
 */
public class CertificateChain {

    /** X.509 certificate chain. */
    private final List<X509Certificate> certificates;
    /** Private key. */
    private final PrivateKey privateKey;

    public CertificateChain(List<X509Certificate> certificates, PrivateKey privateKey) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list are
        // not seen here. It rejects null elements as well as a null list.
        this.certificates = List.copyOf(Objects.requireNonNull(certificates));
        this.privateKey = Objects.requireNonNull(privateKey);
    }

    public List<X509Certificate> getCertificates() {
        return this.certificates;
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }
}
