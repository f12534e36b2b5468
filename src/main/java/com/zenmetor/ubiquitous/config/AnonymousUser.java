/*
 * An authentication method with no data, bound to the anonymous element; all of its instances
 * compare equal to one another.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Anonymous authentication method.
 */
@XmlType(name = "anonymous")
@XmlRootElement(name = "anonymous")
@XmlAccessorType(XmlAccessType.NONE)
public final class AnonymousUser implements AuthenticationMethod {

	/**
	 * Whatever UbiquitousConfig's guard holds, the result equals other instanceof AnonymousUser,
	 * so null gives false and any two instances are equal.
	 */
	@Override
	public boolean equals(Object other) {
		final Directory[] g = UbiquitousConfig.getGuard();
		if (g == null) {
			if (other == this) {
				return true;
			}
		}
		boolean equals = other instanceof AnonymousUser;
		if (g == null) {
			if (!equals) {
				return false;
			}
			equals = true;
		}
		return equals;
	}

	/**
	 * Uses the class's hash so every instance hashes alike, as equals requires.
	 */
	@Override
	public int hashCode() {
		return AnonymousUser.class.hashCode();
	}

}
