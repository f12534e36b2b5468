/*
 * Holds the TLS client configurations, written by JAXB as client elements inside a clients
 * wrapper, under the schema type name given here.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlType(name="RadiusEndpointClientConfigurationTransportsConfigurationTlsConfiguration")
public final class TlsTransportConfiguration {

	@XmlElementWrapper(name = "clients")
	@XmlElements({@XmlElement(name = "client", type = TlsClientConfiguration.class)})
	private final List<TlsClientConfiguration> clients;

	public TlsTransportConfiguration() {
		this.clients = new ArrayList<>();
	}

	public TlsTransportConfiguration(List<TlsClientConfiguration> clients) {
		// Copies the list, so later edits to the caller's list are not seen; a null list throws
		// NullPointerException.
		this.clients = new ArrayList<>(clients);
	}

	public List<TlsClientConfiguration> getClients() {
		// Returns the live internal list, so callers can change this configuration through it.
		return clients;
	}

}
