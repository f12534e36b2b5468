/*
 * Wraps one string as an element's text content through XmlValue.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlValue;

final class StringValue {

	@XmlValue
	final String value;

	@SuppressWarnings("unused")
	private StringValue() {
		this.value = null;
	}

	StringValue(String value) {
		this.value = value;
	}

}
