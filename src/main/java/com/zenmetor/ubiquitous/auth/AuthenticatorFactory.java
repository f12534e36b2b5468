package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.config.ApplicationConfiguration;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;

final class AuthenticatorFactory {

    // Passed on
    private final ClientFactory connectionProvider;
    private final HttpProxy serverConfig;
    private final HttpTrust policyConfig;
    private final LogintcConfiguration userRepository;
    private final ApplicationConfiguration clientConfig;

    AuthenticatorFactory (
            ClientFactory connectionProvider,
            HttpProxy serverConfig,
            HttpTrust policyConfig,
            LogintcConfiguration userRepository,
            ApplicationConfiguration clientConfig) {

        this.connectionProvider = connectionProvider;
        this.serverConfig = serverConfig;
        this.policyConfig = policyConfig;
        this.userRepository = userRepository;
        this.clientConfig = clientConfig;

    }

    LoginTCApplicationClient create() {
        return connectionProvider.create(
                userRepository.getApiHost(),
                clientConfig.getApplicationId(),
                clientConfig.getApplicationApiKey().asText(),
                serverConfig,
                policyConfig);
    }

}
