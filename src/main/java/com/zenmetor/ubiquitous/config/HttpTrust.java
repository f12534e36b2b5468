/*
 * Describes which certificates HTTP connections trust: a flag for the system certificates plus
 * extra certificates bound through a list adapter.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@XmlRootElement(name = "httpTrust")
@XmlAccessorType(XmlAccessType.NONE)
public class HttpTrust 
{
	@XmlElement(name = "useSystemCertificates")
	private final boolean useSystemCertificates;
	
	@XmlElement(name = "certificates")
	@XmlJavaTypeAdapter(CertificateListAdapter.class)
	private final List<Certificate> certificates;

	/**
	 * JAXB defaults: system certificates are on and the extra list is empty, and these values
	 * stand when the matching elements are absent.
	 */
	private HttpTrust()
	{
		this.useSystemCertificates = true;
		this.certificates = List.of();
	}
	
	public HttpTrust(boolean useSystemCertificates, List<Certificate> certificates)
	{
		this.useSystemCertificates = useSystemCertificates;
		// The copy into a new ArrayList keeps later changes to the caller's list out of this
		// object; a null list throws NullPointerException.
		this.certificates = new ArrayList<>(Objects.requireNonNull(certificates));
	}
	
	public boolean isUseSystemCertificates()
	{
		return this.useSystemCertificates;
	}
	
	public List<Certificate> getCertificates()
	{
		return Collections.unmodifiableList(this.certificates);
	}
}
