package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Optional;

public final class TransportsConfiguration {

    @XmlElement(name = "udp")
    private final UdpConfiguration udp;

    @XmlElement(name = "tls")
    private final TlsConfiguration2 tls;

	public TransportsConfiguration() {
		this.udp = null;
		this.tls = null;
	}

    public TransportsConfiguration(UdpConfiguration udp, TlsConfiguration2 tls) {
        this.udp = udp;
        this.tls = tls;
    }

    public Optional<UdpConfiguration> getUdp() {
        return Optional.ofNullable(udp);
    }

    public Optional<TlsConfiguration2> getTls() {
        return Optional.ofNullable(tls);
    }

}
