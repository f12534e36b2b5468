/*
 * Holds the host, port and encryption for reaching an LDAP server, mapped by JAXB to elements,
 * with encryption converted by an adapter. Equality and hashing both use all three values.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

@XmlAccessorType(XmlAccessType.NONE)
public final class LdapConnectionConfig
{
	@XmlElement(name = "host")
	private final String host;
	
	@XmlElement(name = "port")
	private final Integer port;
	
	@XmlElement(name = "encryption")
	@XmlJavaTypeAdapter(EncryptionAdapter.class)
	private final Encryption encryption;
	
	private LdapConnectionConfig()
	{
		this.host = null;
		this.port = null;
		this.encryption = null;
	}
	
	public LdapConnectionConfig(String host, Integer port, Encryption encryption)
	{
		this.host = host;
		this.port = port;
		this.encryption = encryption;
	}
	
	public String getHost() {
		return host;
	}

	/**
	 * Unboxing means a missing port throws NullPointerException rather than returning zero.
	 */
	public int getPort() {
		return port;
	}

	public Encryption getEncryption() {
		return encryption;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj) return true;
		if (!(obj instanceof LdapConnectionConfig)) return false;
		LdapConnectionConfig other = (LdapConnectionConfig) obj;

		// A null field in this instance, or a null port in the other once the hosts match, throws
		// NullPointerException instead of giving false.
		return this.host.equals(other.getHost()) && this.port.equals(other.getPort()) && this.encryption.equals(other.getEncryption());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(host, port, encryption);
	}
}
