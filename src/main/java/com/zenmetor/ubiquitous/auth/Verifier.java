/*
 * Checks a username and password in an AuthContext, returning an AuthResult.
 */
package com.zenmetor.ubiquitous.auth;

public interface Verifier {

    public AuthResult verify(AuthContext context, String username, String password)
            throws AuthenticationException;

}
