/*
 * Holds the UDP and TLS transport settings for an endpoint; each may be absent and is then
 * reported as an empty Optional.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Optional;

public final class TransportsConfiguration {

    @XmlElement(name = "udp")
    private final UdpConfiguration udp;

    @XmlElement(name = "tls")
    private final TlsTransportConfiguration tls;

	/**
	 * Public no-argument constructor leaves both transports unset, so both getters return empty.
	 */
	public TransportsConfiguration() {
		this.udp = null;
		this.tls = null;
	}

    public TransportsConfiguration(UdpConfiguration udp, TlsTransportConfiguration tls) {
        this.udp = udp;
        this.tls = tls;
    }

    public Optional<UdpConfiguration> getUdp() {
        return Optional.ofNullable(udp);
    }

    public Optional<TlsTransportConfiguration> getTls() {
        return Optional.ofNullable(tls);
    }

}
