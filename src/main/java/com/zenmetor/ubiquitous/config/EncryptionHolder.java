/*
 * Wraps one Encryption so JAXB can bind it from a none, ssl or starttls element, with each element
 * name selecting its own implementation class.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

final class EncryptionHolder
{
	@XmlElements({
		@XmlElement(name = "none", type = NoCertificates.class),
		@XmlElement(name = "ssl", type = CertificateTrust.class),
		@XmlElement(name = "starttls", type = CertificateTrustBase.class)
	})
	private final Encryption encryption;
	
	/**
	 * Used by JAXB; the field stays null until the element is bound.
	 */
	private EncryptionHolder()
	{
		this.encryption = null;
	}
	
	EncryptionHolder(Encryption encryption)
	{
		this.encryption = encryption;
	}
	
	public Encryption getEncryption()
	{
		return this.encryption;
	}
}
