/*
 * Holds an administration panel's certificate list and key as a JAXB root element. Because the
 * access type is NONE, only the annotated fields are mapped. Each field goes through its own XML
 * adapter: CertificateListAdapter for the certificates and KeyAdapter for the key.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

/**
 * Configuration for an administration panel.
 */
@XmlRootElement(name = "administrationPanel")
@XmlAccessorType(XmlAccessType.NONE)
public class AdministrationPanel {

	@XmlElement(name = "certificates")
	@XmlJavaTypeAdapter(CertificateListAdapter.class)
	private final List<X509Certificate> certificates;

	@XmlElement(name = "key")
	@XmlJavaTypeAdapter(KeyAdapter.class)
	private final Secret key;

	/**
	 * Constructor for JAXB, which fills the final fields itself; both fields start null.
	 */
	@SuppressWarnings("unused")
	private AdministrationPanel() {
		certificates = null;
		key = null;
	}

	/**
	 * The key must be non-null, but certificates may be null, and the list is stored as given
	 * rather than copied.
	 */
	public AdministrationPanel(List<X509Certificate> certificates, Secret key) {
		this.certificates = certificates;
		this.key = Objects.requireNonNull(key);
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public Secret getKey() {
		return key;
	}
}
