/*
 * Describes a directory assembled from a list of domain entries, each carrying its own source
 * directory. getChildren gathers this entry and every directory that each domain's source reports,
 * flattening nested composites into one set.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An LDAP directory chosen per user by the user's domain.
 */
@XmlRootElement(name = "ldapSwitchingDirectory")
@XmlAccessorType(XmlAccessType.NONE)
public final class CustomFactor extends Directory {

	private static final String LABEL = "ldapSwitchingDirectory";

	@XmlElementWrapper(name = "domains")
	@XmlElement(name = "domain")
	private final List<DomainConfig> domains;

	private CustomFactor() {
		this.domains = null;
	}

	public CustomFactor(String id, String name, List<DomainConfig> domains) {
		super(new CredentialPair(LABEL, id), name);
		// Takes an unmodifiable snapshot, so later edits to the caller's list are not seen; a null
		// list or a null element throws NullPointerException.
		this.domains = List.copyOf(domains);
	}

	public List<DomainConfig> getDomains() {
		return Collections.unmodifiableList(domains);
	}

	@Override
	public Set<Directory> getChildren() {
		final Set<Directory> children = new HashSet<>();
		children.add(this);
		for (DomainConfig domain : domains) {
			// The HashSet drops duplicates, so a directory reached through several domains is
			// listed once.
			children.addAll(domain.getSource().getChildren());
		}
		return children;
	}
}
