/*
 * Lets JAXB store a transport by wrapping it in a TransportWrapper on writing and taking it back
 * out on reading.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class TransportAdapter extends XmlAdapter<TransportWrapper, ServiceEndpoint> {
    @Override
    public ServiceEndpoint unmarshal(TransportWrapper v) {
        return v.getTransport();
    }

    @Override
    public TransportWrapper marshal(ServiceEndpoint v) {
        return new TransportWrapper(v);
    }
}
