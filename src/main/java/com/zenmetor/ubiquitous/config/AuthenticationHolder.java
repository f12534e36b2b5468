/*
 * Wraps a single AuthenticationMethod so JAXB can bind it from either an anonymous or a
 * credentials element, with the element name choosing the concrete class.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

final class AuthenticationHolder 
{
	@XmlElements({
		@XmlElement(name = "anonymous", type = AnonymousUser.class),
		@XmlElement(name = "credentials", type = Credentials.class)
	})
	private final AuthenticationMethod authentication;
	
	/**
	 * JAXB needs this no-argument constructor to create the instance before it binds the element.
	 */
	private AuthenticationHolder()
	{
		this(null);
	}
	
	public AuthenticationHolder(AuthenticationMethod authentication)
	{
		this.authentication = authentication;
	}
	
	public AuthenticationMethod getAuthentication()
	{
		return this.authentication;
	}
}
