/*
 * Answers each JDK credential request with the username and password stored at construction.
 */
package com.zenmetor.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuthenticator extends Authenticator {
    final String proxyUsername, proxyPassword;

    ProxyAuthenticator(ApiClient apiClient, String username, String password) {
        this.proxyUsername = username; this.proxyPassword = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Each request gets a new char array copy of the password.
        return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
    }
}
