package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Connects the two together for the purpose of getting JAXB to understand.
 */
final class EndpointTargetAdapter extends XmlAdapter<EndpointReference, EndpointTarget> {
    @Override
    public EndpointTarget unmarshal(EndpointReference ref) {
        return ref.target;
    }


    @Override
    public EndpointReference marshal(EndpointTarget endpoint) {
        return endpoint == null ? null : new EndpointReference(endpoint);
    }
}
