/*
 * Wraps one transport chosen by element name: <udp> binds as NoConfig and <tls> as
 * TlsDirectoryTransport, both held as a ServiceEndpoint; JAXB uses the private constructor.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

final class TransportWrapper {

    @XmlElements({
        @XmlElement(name = "udp", type = NoConfig.class),
        @XmlElement(name = "tls", type = TlsDirectoryTransport.class)
    })
    private final ServiceEndpoint transport;

    private TransportWrapper() {
        this.transport = null;
    }

    TransportWrapper(final ServiceEndpoint transport) {
        this.transport = transport;
    }

    public ServiceEndpoint getTransport() {
        return transport;
    }

}
