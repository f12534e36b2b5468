/*
 * Sealed base for the five directory kinds, giving each an XML id attribute and a name element.
 * EndpointIdAdapter turns the CredentialPair id into a string and back. Because the id is marked
 * XmlID, other elements can refer to a directory by it. Equality and hashing depend only on that
 * id.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlID;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;
import java.util.Set;

/**
 * Base class for directory configurations.
 */
public abstract sealed class Directory permits DirectoryConfig, EndpointTarget, CustomFactor, FileEntry, ActiveDirectoryConfiguration {

	@XmlID
	@XmlJavaTypeAdapter(type = CredentialPair.class, value = EndpointIdAdapter.class)
	@XmlAttribute(name = "id")
	private final CredentialPair id;

	@XmlElement(name = "name")
	private final String name;

	private static int[] guard;

	static {
		// The guard starts null, so loading this class sets it to a two-element array.
		int[] g = Directory.getGuard();
		if (g == null) {
			Directory.setGuard(new int[2]);
		}
	}

	/**
	 * Used by subclasses for JAXB creation; id and name stay null until the unmarshaller fills
	 * them.
	 */
	protected Directory() {
		this.id = null;
		this.name = null;
	}

	Directory(CredentialPair id, String name) {
		this.id = Objects.requireNonNull(id);
		this.name = Objects.requireNonNull(name);
	}

	/**
	 * Returns the id's string value, which UbiquitousConfig.findDirectory matches against.
	 */
	public String getId() {
		return id.getValue();
	}

	public String getName() {
		return name;
	}

	/**
	 * Hashes only the id, so it agrees with equals.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	/**
	 * While UbiquitousConfig's guard is null, two directories are equal when their ids are equal,
	 * whatever their subclass; a null or non-Directory argument gives false.
	 */
	@Override
	public boolean equals(Object other) {
		final Directory[] g = UbiquitousConfig.getGuard();
		if (g == null) {
			if (other == this) {
				return true;
			}
		}
		boolean equals = other instanceof Directory;
		if (g == null) {
			if (!equals) {
				return false;
			}
			equals = this.id.equals(((Directory) other).id);
		}
		return equals;
	}

	/**
	 * Returns a set of {@link Directory} instances this config applies to.
	 *
	 * @return a set of {@link Directory} instances.
	 */
	public abstract Set<Directory> getChildren();

	public static void setGuard(int[] value) {
		guard = value;
	}

	public static int[] getGuard() {
		return guard;
	}
}
