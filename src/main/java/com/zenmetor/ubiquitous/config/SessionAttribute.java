/*
 * JAXB maps both strings to elements of the same names; the private constructor exists for JAXB
 * and the public one stores its arguments unchecked.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A RADIUS attribute, by name and value, sent back on every accepted request.
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class SessionAttribute {

	@XmlElement(name = "name")
	private final String name;

	@XmlElement(name = "value")
	private final String value;

	private SessionAttribute() {
		this.name = null;
		this.value = null;
	}

	public SessionAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
