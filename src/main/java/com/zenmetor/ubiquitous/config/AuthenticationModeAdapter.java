/*
 * Converts AuthenticationMode to and from AuthenticationModeWrapper for JAXB by reading the
 * wrapper's field or building a new wrapper.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

class AuthenticationModeAdapter extends XmlAdapter<AuthenticationModeWrapper, AuthenticationMode> {
    @Override
    public AuthenticationMode unmarshal(AuthenticationModeWrapper v) {
        return v.authenticationMode;
    }


    @Override
    public AuthenticationModeWrapper marshal(AuthenticationMode v) {
        // A null mode is wrapped too.
        return new AuthenticationModeWrapper(v);
    }
}
