/*
 * Client certificate and optional private key for a TLS transport, converted by CertificateAdapter
 * to an X509Certificate and by KeyAdapter to a Secret; the XmlType sets an explicit schema type
 * name instead of one derived from the class name.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.X509Certificate;
import java.util.Optional;

@XmlType(name="RadiusEndpointClientConfigurationTransportsConfigurationTlsConfigurationClientConfiguration")
public final class TlsClientConfiguration {

    @XmlElement(name = "certificate")
    @XmlJavaTypeAdapter(value = CertificateAdapter.class)
    private final X509Certificate certificate;

    @XmlElement(name = "key")
    @XmlJavaTypeAdapter(value = KeyAdapter.class)
    private final Secret key;

	private TlsClientConfiguration() {
		this.certificate = null;
		 this.key = null;
	}

	public TlsClientConfiguration(X509Certificate certificate, Secret key) {
	    this.certificate = certificate;
	    this.key = key;
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}

	/**
	 * The key is returned as Optional, while the certificate is returned directly and may be null.
	 */
	public Optional<Secret> getKey() {
		return Optional.ofNullable(this.key);
	}
}
