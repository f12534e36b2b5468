/*
 * An authentication mode that carries a primary and a secondary message, each bound to its own XML
 * element.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

/**
 * Message made of a primary and a secondary message.
 */
public class DetailedMessage implements AuthenticationMode {

	@XmlElement(name = "primaryMessage")
	private final String primaryMessage;
	@XmlElement(name = "secondaryMessage")
	private final String secondaryMessage;

	/**
	 * Constructor for JAXB, which sets the fields after creation; the public constructor's
	 * non-null rule does not apply on this path.
	 */
	@SuppressWarnings("unused")
	private DetailedMessage() {
		primaryMessage = null;
		secondaryMessage = null;
	}

	/**
	 * Both messages are required; a null in either one throws NullPointerException.
	 */
	public DetailedMessage(String primaryMessage, String secondaryMessage) {
		this.primaryMessage = Objects.requireNonNull(primaryMessage);
		this.secondaryMessage = Objects.requireNonNull(secondaryMessage);
	}

	public String getPrimaryMessage() {
		return primaryMessage;
	}

	public String getSecondaryMessage() {
		return secondaryMessage;
	}
}
