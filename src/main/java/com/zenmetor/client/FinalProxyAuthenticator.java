/*
 * Hands the JDK networking stack one fixed username and password, captured at construction,
 * whenever it asks for credentials.
 */
package com.zenmetor.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class FinalProxyAuthenticator extends Authenticator {
    final String finalProxyUsername, finalProxyPassword;

    FinalProxyAuthenticator(LoginTCApplicationClient loginTCApplicationClient, String username, String password) {
        finalProxyUsername = username; finalProxyPassword = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Each call copies the stored password into a new char array.
        return new PasswordAuthentication(finalProxyUsername, finalProxyPassword.toCharArray());
    }
}
