/*
 * One step of an authentication, producing a result from the context and an application client.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.LoginTCApplicationClient;

interface AuthenticationStep {

    AuthResult authenticate(AuthContext context, LoginTCApplicationClient client) throws AuthenticationException;

}
