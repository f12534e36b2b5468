package com.zenmetor.ubiquitous.auth;

/**
 * First factor of an authentication, such as an LDAP bind or an upstream RADIUS server.
 */
interface AuthenticationMethod {

    AuthOutcome authenticate(AuthContext context, String username, String password) throws AuthenticationException;

    /**
     * @return false when there is no first factor, so the whole password is the second factor
     */
    default boolean isEnabled() {
        return true;
    }

}
