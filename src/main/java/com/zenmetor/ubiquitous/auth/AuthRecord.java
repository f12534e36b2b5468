package com.zenmetor.ubiquitous.auth;

import java.util.List;
import java.util.Optional;

import org.aaa4j.radius.core.attribute.Attribute;

/**
 * A pending two-phase authentication, kept under its hex nonce (sent as RADIUS State)
 * together with the reply attributes gathered by the first factor.
 */
public abstract class AuthRecord {

    private final String key;
    private Attribute<?> errorAttribute;
    private List<Attribute<?>> proxyAttributes = List.of();

    AuthRecord(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    Optional<Attribute<?>> getAttribute() {
        return Optional.ofNullable(errorAttribute);
    }

    void setErrorAttribute(Attribute<?> errorAttribute) {
        this.errorAttribute = errorAttribute;
    }

    List<Attribute<?>> getProxyAttributes() {
        return proxyAttributes;
    }

    void setProxyAttributes(List<Attribute<?>> proxyAttributes) {
        this.proxyAttributes = proxyAttributes;
    }

}
