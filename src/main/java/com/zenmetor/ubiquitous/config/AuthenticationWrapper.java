/*
 * Carries one authentication source for JAXB; the element name none, ldap or radius decides which
 * class is created.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

class AuthenticationWrapper {

    @XmlElements({@XmlElement(name = "none", type = NoAuthentication.class), @XmlElement(name = "ldap", type = LdapAuthenticationSource.class), @XmlElement(name = "radius", type = RadiusAuthenticationSource.class)})
    private AuthenticationSource authentication;

	/**
	 * Used by JAXB; the source stays null until unmarshalling sets it, so an unfilled wrapper's
	 * getter returns null.
	 */
	private AuthenticationWrapper() {
		this(null);
	}


    public AuthenticationWrapper(AuthenticationSource authentication) {
		this.authentication = authentication;
	}

	public AuthenticationSource getAuthentication() {
		return this.authentication;
	}

}
