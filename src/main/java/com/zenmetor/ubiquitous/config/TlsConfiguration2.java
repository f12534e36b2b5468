package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlType(name="RadiusEndpointClientConfigurationTransportsConfigurationTlsConfiguration")
public final class TlsConfiguration2 {

	@XmlElementWrapper(name = "clients")
	@XmlElements({@XmlElement(name = "client", type = TlsClientConfiguration.class)})
	private final List<TlsClientConfiguration> clients;

	public TlsConfiguration2() {
		this.clients = new ArrayList<>();
	}

	public TlsConfiguration2(List<TlsClientConfiguration> clients) {
		this.clients = new ArrayList<>(clients);
	}

	public List<TlsClientConfiguration> getClients() {
		return clients;
	}

}
