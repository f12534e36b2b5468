/*
 * Converts AuthenticationSource to and from AuthenticationWrapper for JAXB: unmarshal unwraps the
 * stored source, and marshal wraps the given one.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

class AuthenticationSourceAdapter extends XmlAdapter<AuthenticationWrapper, AuthenticationSource> {
    @Override
    public AuthenticationSource unmarshal(AuthenticationWrapper v) throws Exception {
        return v.getAuthentication();
    }


    @Override
    public AuthenticationWrapper marshal(AuthenticationSource v) throws Exception {
        // There is no null check, so null is wrapped as well.
        return new AuthenticationWrapper(v);
    }
}
