/*
 * Maps AuthenticationMethod to and from the AuthenticationHolder form that JAXB handles,
 * unwrapping on read and wrapping on write.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Connects the two together so that JAXB can understand it.
 */
public final class AuthenticationMethodAdapter extends XmlAdapter<AuthenticationHolder, AuthenticationMethod> {
    @Override
    public AuthenticationMethod unmarshal(AuthenticationHolder holder) {
        return holder.getAuthentication();
    }


    @Override
    public AuthenticationHolder marshal(AuthenticationMethod authentication) {
        // Even a null method gets wrapped in a new holder.
        return new AuthenticationHolder(authentication);
    }
}
