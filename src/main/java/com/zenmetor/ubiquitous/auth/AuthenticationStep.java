package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.ApplicationClient;

interface AuthenticationStep {

    AuthResult authenticate(AuthContext context, ApplicationClient lai) throws AuthenticationException;

}
