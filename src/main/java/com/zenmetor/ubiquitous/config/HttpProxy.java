/*
 * Holds HTTP proxy settings bound from XML: a host, a port, and an optional username and password,
 * with the password read through a key adapter. Equality and hashing cover all four fields.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

@XmlRootElement(name = "httpProxy")
@XmlAccessorType(XmlAccessType.NONE)
public class HttpProxy 
{
	@XmlElement(name = "host")
	private final String host;
	
	@XmlElement(name = "port")
	private final int port;
	
	@XmlElement(name = "username")
	private final String username;
	
	@XmlElement(name = "password")
	@XmlJavaTypeAdapter(KeyAdapter.class)
	private final Secret password;
	
	/**
	 * Used by JAXB; port 0 and the null fields stay in place until binding.
	 */
	private HttpProxy()
	{
		this.host = null;
		this.port = 0;
		this.username = null;
		this.password = null;
	}
	
	/**
	 * Host and port are required, and a null Integer port throws NullPointerException before it is
	 * unboxed; username and password may be null.
	 */
	public HttpProxy(String host, Integer port, String username, Secret password)
	{
		this.host = Objects.requireNonNull(host);
		this.port = Objects.requireNonNull(port);
		this.username = username;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public Secret getPassword() {
		return password;
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port, username, password);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		
		// Because the exact classes are compared, a subclass instance never equals a plain
		// HttpProxy.
		if (obj == null || getClass() != obj.getClass())
			return false;
		
		HttpProxy other = (HttpProxy) obj;
		
		return Objects.equals(this.host, other.host) &&
			   Objects.equals(this.port, other.port) &&
			   Objects.equals(this.username, other.username) &&
			   Objects.equals(this.password, other.password);
	}
}
