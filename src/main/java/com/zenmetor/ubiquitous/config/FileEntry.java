/*
 * Describes an LDAP directory pair, a primary and a fallback, stored by JAXB through
 * DirectoryRefAdapter, which writes each part as an IdRefHolder built from it and reads back that
 * holder's reference. The public constructor labels the entry and requires both parts; getChildren
 * returns the entry with both parts.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

/**
 * A pair of LDAP directories: the fallback is asked when the primary cannot be reached.
 */
@XmlRootElement(name = "ldapFallbackDirectory")
@XmlAccessorType(XmlAccessType.NONE)
public final class FileEntry extends Directory {

	private static final String LABEL = "ldapFallbackDirectory";

	@XmlElement(name = "primary")
	@XmlJavaTypeAdapter(DirectoryRefAdapter.class)
	private final DirectoryConfig primary;

	@XmlElement(name = "fallback")
	@XmlJavaTypeAdapter(DirectoryRefAdapter.class)
	private final DirectoryConfig fallback;

	private FileEntry() {
		this.primary = null;
		this.fallback = null;
	}

	public FileEntry(String id, String name, DirectoryConfig primary, DirectoryConfig fallback) {
		super(new CredentialPair(LABEL, id), name);
		this.primary = Objects.requireNonNull(primary);
		this.fallback = Objects.requireNonNull(fallback);
	}

	public DirectoryConfig getPrimary() {
		return primary;
	}

	public DirectoryConfig getFallback() {
		return fallback;
	}

	@Override
	public Set<Directory> getChildren() {
		// Set.copyOf collapses an identical primary and fallback into one element and throws
		// NullPointerException if either is null.
		return Set.copyOf(Arrays.asList(this, primary, fallback));
	}
}
