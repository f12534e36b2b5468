package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;

public final class TlsConfig2 implements ServiceEndpoint {
    @XmlElement(name = "client")
    private final ClientConfig client;

    @XmlElement(name = "ca")
    private final CaConfig ca;


    TlsConfig2() {
        this.client = null;
        this.ca = null;
    }


    public TlsConfig2(ClientConfig client, CaConfig ca) {
        this.client = client;
        this.ca = ca;
    }


    public ClientConfig getClient() {
        return client;
    }


    public CaConfig getCa() {
        return ca;
    }
}
