package com.zenmetor.ubiquitous.auth;

/**
 * Challenge strategy: decides whether a user who passed the first factor gets a second factor.
 */
interface AuthPolicy {

    /**
     * @return true to challenge the user, false to let the user pass through
     */
    boolean shouldChallenge(AuthContext context, String username) throws AuthenticationException;

}
