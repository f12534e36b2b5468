/*
 * Describes a RADIUS directory made of a primary and a fallback server entry, each read and
 * written by JAXB through EndpointTargetAdapter. The public constructor tags the entry with a
 * fixed label and its id and requires both parts; getChildren reports the entry together with both
 * parts.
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
 * A pair of RADIUS directories: the fallback is asked when the primary cannot be reached.
 */
@XmlRootElement(name = "radiusFallbackDirectory")
@XmlAccessorType(XmlAccessType.NONE)
public final class ActiveDirectoryConfiguration extends Directory {

	private static final String LABEL = "radiusFallbackDirectory";

	@XmlElement(name = "primary")
	@XmlJavaTypeAdapter(EndpointTargetAdapter.class)
	private final EndpointTarget primary;

	@XmlElement(name = "fallback")
	@XmlJavaTypeAdapter(EndpointTargetAdapter.class)
	private final EndpointTarget fallback;

	/**
	 * For JAXB, which creates an empty instance and then fills the annotated fields.
	 */
	private ActiveDirectoryConfiguration() {
		this.primary = null;
		this.fallback = null;
	}

	public ActiveDirectoryConfiguration(String id, String name, EndpointTarget primary, EndpointTarget fallback) {
		super(new CredentialPair(LABEL, id), name);
		this.primary = Objects.requireNonNull(primary);
		this.fallback = Objects.requireNonNull(fallback);
	}

	public EndpointTarget getPrimary() {
		return primary;
	}

	public EndpointTarget getFallback() {
		return fallback;
	}

	@Override
	public Set<Directory> getChildren() {
		// Set.copyOf keeps one copy of equal elements, so an identical primary and fallback appear
		// once, but it throws NullPointerException if either part is null.
		return Set.copyOf(Arrays.asList(this, primary, fallback));
	}
}
