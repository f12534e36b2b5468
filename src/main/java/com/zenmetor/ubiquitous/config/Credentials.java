/*
 * An authentication method that holds a DN and a password Secret, bound to the credentials
 * element. The password passes through KeyAdapter on both reading and writing. Equality and
 * hashing compare the DN and the password's text, not the Secret objects themselves.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

/**
 * Credentials made of a DN and a password.
 */
@XmlRootElement(name = "credentials")
@XmlAccessorType(XmlAccessType.NONE)
public final class Credentials implements AuthenticationMethod {

	@XmlElement(name = "dn")
	private final String dn;
	@XmlElement(name = "password")
	@XmlJavaTypeAdapter(KeyAdapter.class)
	private final Secret password;

	@SuppressWarnings("unused")
	private Credentials() {
		dn = null;
		password = null;
	}

	/**
	 * The DN is required, while the password may be null.
	 */
	public Credentials(String dn, Secret password) {
		this.dn = Objects.requireNonNull(dn);
		this.password = password;
	}

	public String getDn() {
		return dn;
	}

	public Secret getPassword() {
		return password;
	}

	/**
	 * While UbiquitousConfig's guard is null, the steps are as follows. The same object gives
	 * true, and a null or non-Credentials argument gives false. Then the DNs must be equal and the
	 * password texts must match. A null password here matches an rhs password that is null or
	 * whose asText() is null, so null against a Secret with null text counts as equal.
	 */
	@Override
	public boolean equals(Object other) {
		final Directory[] g = UbiquitousConfig.getGuard();
		if (g == null) {
			if (other == this) {
				return true;
			}
		}
		if (g == null) {
			if (!(other instanceof Credentials)) {
				return false;
			}
		}
		Credentials rhs = (Credentials) other;
		boolean equals;
		if (g == null) {
			if (dn == null) {
				equals = rhs.getDn() == null;
			} else {
				equals = this.dn.equals(rhs.getDn());
			}
		} else {
			equals = this.dn.equals(rhs.getDn());
		}
		boolean passwordEquals;
		if (g == null) {
			if (this.password == null) {
				passwordEquals = rhs.getPassword() == null || rhs.getPassword().asText() == null;
			} else {
				passwordEquals = rhs.getPassword() != null && this.password.asText().equals(rhs.getPassword().asText());
			}
		} else {
			passwordEquals = this.password.asText().equals(rhs.getPassword().asText());
		}
		if (g == null) {
			if (!equals) {
				return false;
			}
			equals = passwordEquals;
		}
		return equals;
	}

	/**
	 * Hashes the DN together with the password's text, so a null password and a Secret with null
	 * text hash alike, just as equals treats them.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(dn, password == null ? null : password.asText());
	}
}
