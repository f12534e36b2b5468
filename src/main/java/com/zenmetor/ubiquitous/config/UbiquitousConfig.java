/*
 * Root of the configuration tree, bound to the ubiquitous element. It holds settings, an optional
 * LoginTC section, the directories and the endpoints. Instances never change: each with or without
 * method copies a list, edits the copy and builds a new instance. The public constructor then
 * copies the lists again into unmodifiable ones. Replacement and removal find entries through the
 * equals methods of Directory and Endpoint.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Configuration for the Ubiquitous RADIUS and LDAP servers.
 */
@XmlRootElement(name = "ubiquitous")
@XmlAccessorType(XmlAccessType.NONE)
public final class UbiquitousConfig {

	@XmlElement(name = "settings")
	private final Settings settings;

	@XmlElement(name = "logintc")
	private final LogintcConfiguration loginTc;

	/**
	 * Each XML element name selects which Directory subclass is created on reading; on writing,
	 * the subclass chooses the element name.
	 */
	@XmlElementWrapper(name = "directories")
	@XmlElements({
		@XmlElement(name = "ldapDirectory", type = DirectoryConfig.class),
		@XmlElement(name = "ldapFallbackDirectory", type = FileEntry.class),
		@XmlElement(name = "radiusDirectory", type = EndpointTarget.class),
		@XmlElement(name = "radiusFallbackDirectory", type = ActiveDirectoryConfiguration.class),
		@XmlElement(name = "ldapSwitchingDirectory", type = CustomFactor.class), })
	private final List<Directory> directories;

	@XmlElementWrapper(name = "endpoints")
	@XmlElements({
		@XmlElement(name = "radiusEndpoint", type = RadiusEndpoint.class),
		@XmlElement(name = "ldapEndpoint", type = LdapEndpoint.class), })
	private final List<Endpoint> endpoints;

	/**
	 * Shared static array read by the equals methods and by the with and without methods here. It
	 * starts null, and the static initializer replaces it only when it is already non-null, so it
	 * stays null until setGuard is called.
	 */
	private static Directory[] guard;

	static {
		if (UbiquitousConfig.getGuard() != null) {
			UbiquitousConfig.setGuard(new Directory[1]);
		}
	}

	/**
	 * Constructor for JAXB only; all four fields stay null until unmarshalling fills them.
	 */
	@SuppressWarnings("unused")
	private UbiquitousConfig() {
		this.settings = null;
		this.loginTc = null;
		this.directories = null;
		this.endpoints = null;
	}

	/**
	 * Settings is required and loginTc may be null. List.copyOf makes unmodifiable copies and
	 * throws NullPointerException on a null list or a null element.
	 */
	public UbiquitousConfig(Settings settings, LogintcConfiguration loginTc, List<Directory> directories, List<Endpoint> endpoints) {
		this.settings = Objects.requireNonNull(settings);
		this.loginTc = loginTc;
		this.directories = List.copyOf(directories);
		this.endpoints = List.copyOf(endpoints);
	}

	/**
	 * The wrapping also covers instances filled by JAXB, whose list was not built with
	 * List.copyOf.
	 */
	public List<Directory> getDirectories() {
		return Collections.unmodifiableList(directories);
	}

	/**
	 * Returns the first directory whose id string equals id, or an empty Optional when none
	 * matches; a null id simply finds no match.
	 */
	public Optional<Directory> findDirectory(String id) {
		return this.getDirectories().stream().filter(directory -> directory.getId().equals(id)).findFirst();
	}

	public List<Endpoint> getEndpoints() {
		return Collections.unmodifiableList(endpoints);
	}

	/**
	 * Returns a new list of only the RadiusEndpoint entries, kept in their original order.
	 */
	public List<RadiusEndpoint> getRadiusEndpoints() {
		return getEndpoints().stream().filter(endpoint -> endpoint instanceof RadiusEndpoint).map(endpoint -> (RadiusEndpoint) endpoint)
				.collect(Collectors.toList());
	}

	/**
	 * Returns a new list of only the LdapEndpoint entries, kept in their original order.
	 */
	public List<LdapEndpoint> getLdapEndpoints() {
		return getEndpoints().stream().filter(endpoint -> endpoint instanceof LdapEndpoint).map(endpoint -> (LdapEndpoint) endpoint)
				.collect(Collectors.toList());
	}

	public Optional<LogintcConfiguration> getLoginTc() {
		return Optional.ofNullable(this.loginTc);
	}

	public Settings getSettings() {
		return this.settings;
	}

	/**
	 * While the guard is null, this replaces the directory equal to the argument (matched by id)
	 * or appends the argument when none matches. For example, with [a, b] and a new object
	 * carrying b's id, indexOf gives 1 and the result is [a, b']. With an unknown id c, the result
	 * is [a, b, c].
	 */
	public UbiquitousConfig withDirectory(Directory directory) {
		Objects.requireNonNull(directory);
		Directory[] g = getGuard();
		List<Directory> localDirectories = new ArrayList<>(directories);
		int index = localDirectories.indexOf(directory);
		if (g == null) {
			if (index != -1) {
				localDirectories.set(index, directory);
			} else {
				localDirectories.add(directory);
			}
		} else {
			localDirectories.set(index, directory);
		}
		return new UbiquitousConfig(this.settings, this.loginTc, localDirectories, this.endpoints);
	}

	/**
	 * Throws IllegalArgumentException when any endpoint's collectFactors() contains the directory,
	 * so a directory still used by an endpoint is not removed. Otherwise, while the guard is null,
	 * it keeps every directory not equal to the argument. A directory that is not in the list
	 * leaves the result unchanged.
	 */
	public UbiquitousConfig withoutDirectory(Directory directory) {
		final boolean usedByEndpoint = endpoints.stream().anyMatch(ep -> ep.collectFactors().contains(directory));
		if(usedByEndpoint) {
			throw new IllegalArgumentException();
		}
		List<Directory> localDirectories = directories.stream().filter(local -> {
			Directory[] g = getGuard();
			boolean equals = local.equals(directory);
			if (g == null) {
				equals = !equals;
			}
			return equals;
		}).collect(Collectors.toList());
		return new UbiquitousConfig(this.settings, this.loginTc, localDirectories, this.endpoints);
	}

	/**
	 * Follows the same replace-or-append rule as withDirectory, matched through Endpoint.equals. A
	 * null endpoint is appended and then fails in the constructor's List.copyOf.
	 */
	public UbiquitousConfig withEndpoint(Endpoint endpoint) {
		Directory[] g = getGuard();
		List<Endpoint> localEndpoints = new ArrayList<>(this.endpoints);
		int index = localEndpoints.indexOf(endpoint);
		if (g == null) {
			if (index != -1) {
				localEndpoints.set(index, endpoint);
			} else {
				localEndpoints.add(endpoint);
			}
		} else {
			localEndpoints.set(index, endpoint);
		}
		return new UbiquitousConfig(this.settings, this.loginTc, this.directories, localEndpoints);
	}

	/**
	 * While the guard is null, this keeps every endpoint not equal to the argument; unlike
	 * withoutDirectory, it makes no usage check.
	 */
	public UbiquitousConfig withoutEndpoint(Endpoint endpoint) {
		List<Endpoint> localEndpoints = endpoints.stream().filter(localEndpoint -> {
			Directory[] g = getGuard();
			boolean equals = localEndpoint.equals(endpoint);
			if (g == null) {
				equals = !equals;
			}
			return equals;
		}).collect(Collectors.toList());
		return new UbiquitousConfig(this.settings, this.loginTc, this.directories, localEndpoints);
	}

	/**
	 * Passing null removes the LoginTC section, since the constructor accepts a null value.
	 */
	public UbiquitousConfig withLoginTc(LogintcConfiguration logintc) {
		return new UbiquitousConfig(this.settings, logintc, this.directories, this.endpoints);
	}

	/**
	 * A null settings value throws NullPointerException in the constructor.
	 */
	public UbiquitousConfig withSettings(Settings settings) {
		return new UbiquitousConfig(settings, this.loginTc, this.directories, this.endpoints);
	}

	public static void setGuard(Directory[] value) {
		guard = value;
	}

	public static Directory[] getGuard() {
		return guard;
	}
}
