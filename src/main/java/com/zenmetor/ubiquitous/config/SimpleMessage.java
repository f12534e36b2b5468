/*
 * An authentication mode with a single message, bound to the message element; the message may be
 * null.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;

/**
 * Basic message.
 */
public class SimpleMessage implements AuthenticationMode {

	@XmlElement(name = "message")
	private final String message;

	@SuppressWarnings("unused")
	private SimpleMessage() {
		message = null;
	}

	public SimpleMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
