/*
 * Describes one LDAP directory by server variant, connection settings and search settings, each
 * mapped by JAXB to a named element. It has no parts of its own, so getChildren reports only
 * itself, and getHost reads through to the connection settings.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Set;

/**
 * A single LDAP directory.
 */
@XmlRootElement(name = "ldapDirectory")
@XmlAccessorType(XmlAccessType.NONE)
public final class DirectoryConfig extends Directory {

	private static final String LABEL = "ldapDirectory";

	@XmlElement(name = "variant")
	private final VariantType variant;

	@XmlElement(name = "connection")
	private final LdapConnectionConfig connection;

	@XmlElement(name = "search")
	private final SearchConfig search;

	private DirectoryConfig() {
		this.variant = null;
		this.connection = null;
		this.search = null;
	}

	/**
	 * Arguments are stored unchecked; unlike the paired directory types, null values are accepted
	 * here.
	 */
	public DirectoryConfig(String id, String name, VariantType variant, LdapConnectionConfig connection, SearchConfig search) {
		super(new CredentialPair(LABEL, id), name);
		this.variant = variant;
		this.connection = connection;
		this.search = search;
	}

	public VariantType getVariant() {
		return variant;
	}

	public LdapConnectionConfig getConnection() {
		return connection;
	}

	public String getHost() {
		// Throws NullPointerException when no connection is set.
		return connection.getHost();
	}

	public SearchConfig getSearch() {
		return search;
	}

	@Override
	public Set<Directory> getChildren() {
		return Set.of(this);
	}
}
