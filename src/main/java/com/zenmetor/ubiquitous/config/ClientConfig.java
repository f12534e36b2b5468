/*
 * Binds a TLS client identity to the client XML element, with the chain converted by
 * CertificateListAdapter and the key by KeyAdapter. The class only stores and returns what it is
 * given.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

/**
 * Client identity for TLS: the certificate chain and the private key, which is
 * written through a {@link KeyAdapter}.
 */
@XmlType(name = "TlsRadiusDirectoryTransportConfigurationClientConfiguration")
@XmlRootElement(name = "client")
@XmlAccessorType(XmlAccessType.NONE)
public class ClientConfig {
    @XmlElement(name = "certificates")
    @XmlJavaTypeAdapter(CertificateListAdapter.class)
    private final List<X509Certificate> certificates;

    @XmlElement(name = "key")
    @XmlJavaTypeAdapter(KeyAdapter.class)
    private final Secret key;


    private ClientConfig() {
        // With no arguments both fields are null, so both getters return null for an instance
        // built this way.
        this.certificates = null;
        this.key = null;
    }


    public ClientConfig(List<X509Certificate> certificates, Secret key) {
        // The list is stored as given, with no copy and no null check, so null is allowed and
        // caller changes to the list show through getCertificates.
        this.certificates = certificates;
        // Only the key is required; a null key throws NullPointerException.
        this.key = Objects.requireNonNull(key);
    }


    public List<X509Certificate> getCertificates() {
        return certificates;
    }


    public Secret getKey() {
        return key;
    }
}
