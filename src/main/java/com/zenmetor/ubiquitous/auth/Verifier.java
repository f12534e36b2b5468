package com.zenmetor.ubiquitous.auth;

public interface Verifier {

    public AuthResult verify(AuthContext context, String domain, String password)
            throws AuthenticationException;

}
