/*
 * Carries the client and CA settings of a TLS transport as JAXB elements named client and ca; the
 * package-private constructor leaves both null for JAXB, and the public one stores them unchecked.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;

public final class TlsDirectoryTransport implements ServiceEndpoint {
    @XmlElement(name = "client")
    private final ClientConfig client;

    @XmlElement(name = "ca")
    private final CaConfig ca;


    TlsDirectoryTransport() {
        this.client = null;
        this.ca = null;
    }


    public TlsDirectoryTransport(ClientConfig client, CaConfig ca) {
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
