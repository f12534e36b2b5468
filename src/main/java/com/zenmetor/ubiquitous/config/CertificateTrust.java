/*
 * Immutable trust setting made of a system-certificate flag and an explicit certificate list,
 * mapped to XML with the list converted by CertificateListAdapter. Equality and hashing use both
 * values.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CertificateTrust implements Encryption {
	
	@XmlElement(name = "useSystemCertificates")
	private final boolean useSystemCertificates;

	@XmlElement(name = "certificates")
	@XmlJavaTypeAdapter(value = CertificateListAdapter.class)
	private final List<Certificate> certificates;
	
	/**
	 * JAXB constructor: no system certificates and an empty list until unmarshalling replaces
	 * them.
	 */
	@SuppressWarnings(value = "unused")
	private CertificateTrust() {
		this.useSystemCertificates = false;
        this.certificates = List.of();
	}

	public CertificateTrust(boolean useSystemCertificates, List<Certificate> certificates) {
		this.useSystemCertificates = useSystemCertificates;
		// Copies the caller's list so later changes to it don't reach this object; a null list
		// throws NullPointerException.
		this.certificates = new ArrayList<>(Objects.requireNonNull(certificates));
	}

	@Override
	public boolean isEnabled() {
		return useSystemCertificates;
	}

	@Override
	public List<Certificate> getCertificates() {
		// Read-only view over the internal copy.
		return Collections.unmodifiableList(certificates);
	}

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof CertificateTrust trust))
            return false;
        // List equality is element by element in order, so the same certificates in a different
        // order compare unequal.
        return (this.useSystemCertificates == trust.useSystemCertificates) && this.certificates.equals(trust.getCertificates());
    }

    @Override
    public int hashCode() {
        return Objects.hash(useSystemCertificates, certificates);
    }
}
