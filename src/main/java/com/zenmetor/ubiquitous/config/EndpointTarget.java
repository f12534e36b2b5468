/*
 * Describes one RADIUS server by host, port, transport, shared secret and two
 * message-authenticator flags, each mapped by JAXB to a named element, with the transport and
 * secret converted through adapters. Fields are boxed so that an element missing from the XML
 * stays null; each getter then decides what that null means.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Set;

/**
 * A single RADIUS server used as a directory.
 */
@XmlRootElement(name = "radiusDirectory")
@XmlAccessorType(XmlAccessType.NONE)
public final class EndpointTarget extends Directory {

	private static final String LABEL = "radiusDirectory";

	@XmlElement(name = "host")
	private final String host;

	@XmlElement(name = "port")
	private final Integer port;

	/**
	 * TransportAdapter writes the value wrapped in a TransportWrapper and unwraps it again on
	 * reading.
	 */
	@XmlElement(name = "transport")
	@XmlJavaTypeAdapter(TransportAdapter.class)
	private final ServiceEndpoint transport;

	@XmlElement(name = "secret")
	@XmlJavaTypeAdapter(KeyAdapter.class)
	private final Secret secret;

	@XmlElement(name = "sendMessageAuthenticator")
	private final Boolean sendMessageAuthenticator;

	@XmlElement(name = "requireMessageAuthenticator")
	private final Boolean requireMessageAuthenticator;

	private EndpointTarget() {
		this.host = null;
		this.port = null;
		this.transport = null;
		this.secret = null;
		this.sendMessageAuthenticator = null;
		this.requireMessageAuthenticator = null;
	}

	/**
	 * All values are stored as given, with no null checks.
	 */
	public EndpointTarget(String id, String name, String host, Integer port, ServiceEndpoint transport, Secret secret,
			Boolean sendMessageAuthenticator, Boolean requireMessageAuthenticator) {
		super(new CredentialPair(LABEL, id), name);
		this.host = host;
		this.port = port;
		this.transport = transport;
		this.secret = secret;
		this.sendMessageAuthenticator = sendMessageAuthenticator;
		this.requireMessageAuthenticator = requireMessageAuthenticator;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		// Unboxes the stored Integer, so a missing port throws NullPointerException here instead
		// of giving zero.
		return port;
	}

	/**
	 * @return the transport: {@link NoConfig} for UDP, {@link TlsDirectoryTransport} for TLS.
	 */
	public ServiceEndpoint getTransport() {
		return transport;
	}

	/**
	 * @return the shared secret of the UDP transport, null for TLS.
	 */
	public Secret getSecret() {
		return secret;
	}

	public boolean sendMessageAuthenticator() {
		// Boolean.TRUE.equals reads null and false alike: a missing element gives false, and only
		// an explicit true gives true.
		return Boolean.TRUE.equals(sendMessageAuthenticator);
	}

	public boolean requireMessageAuthenticator() {
		return Boolean.TRUE.equals(requireMessageAuthenticator);
	}

	@Override
	public Set<Directory> getChildren() {
		// A single server has no parts, so its children are just itself.
		return Set.of(this);
	}
}
