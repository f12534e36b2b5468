/*
 * Wraps the server-side TLS settings inside the LDAP configuration by binding one server element
 * to a ServerConfig.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "LdapConfigurationTlsConfiguration")
@XmlRootElement(name = "tls")
@XmlAccessorType(XmlAccessType.NONE)
public class TlsConfig 
{
	@XmlElement(name = "server")
	private final ServerConfig server;
	
	/**
	 * Package-visible no-argument constructor for JAXB; server stays null until the element is
	 * bound.
	 */
	TlsConfig()
	{
		this.server = null;
	}
	
	public TlsConfig(ServerConfig serverConfig)
	{
		this.server = serverConfig;
	}
		
	public ServerConfig getServer() {
		return server;
	}
}
