/*
 * Holds a client factory, proxy, trust and two configuration objects given at construction, and
 * turns them into an application client on each call to create. That call passes the API host,
 * application id, API key text, proxy and trust to the client factory.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.config.ApplicationConfiguration;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;

final class AuthenticatorFactory {

    // Passed on
    private final ClientFactory clientFactory;
    private final HttpProxy proxy;
    private final HttpTrust trust;
    private final LogintcConfiguration loginTc;
    private final ApplicationConfiguration applicationConfig;

    /**
     * All five arguments are stored as given with no null checks, so a missing value surfaces only
     * when create reads it.
     */
    AuthenticatorFactory (
            ClientFactory clientFactory,
            HttpProxy proxy,
            HttpTrust trust,
            LogintcConfiguration loginTc,
            ApplicationConfiguration applicationConfig) {

        this.clientFactory = clientFactory;
        this.proxy = proxy;
        this.trust = trust;
        this.loginTc = loginTc;
        this.applicationConfig = applicationConfig;

    }

    /**
     * Host, id and key are read at call time, not at construction, so each call goes to the client
     * factory again.
     */
    LoginTCApplicationClient create() {
        return clientFactory.create(
                loginTc.getApiHost(),
                applicationConfig.getApplicationId(),
                applicationConfig.getApplicationApiKey().asText(),
                proxy,
                trust);
    }

}
