/*
 * Root of the LDAP settings bound from an ldap element; it holds only the TLS settings, which stay
 * null when the element or the constructor argument is absent.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldap")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapConfig 
{
	@XmlElement(name = "tls")
	private final TlsConfig tls;
	
	LdapConfig()
	{
		this.tls = null;
	}
	
	public LdapConfig(TlsConfig tlsConfig)
	{
		this.tls = tlsConfig;
	}

	public TlsConfig getTls() {
		return tls;
	}
}
