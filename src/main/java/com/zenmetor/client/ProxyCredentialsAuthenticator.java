/*
 * Returns the proxy credentials that LoginTCClient installs on its HttpClient whenever
 * authentication is requested.
 */
package com.zenmetor.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyCredentialsAuthenticator extends Authenticator {
    final String proxyUsername, proxyPassword;

    ProxyCredentialsAuthenticator(LoginTCClient loginTCClient, String username, String password) {
        proxyUsername = username; proxyPassword = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // LoginTCClient passes only a non-null password, so toCharArray never meets null.
        return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
    }
}
