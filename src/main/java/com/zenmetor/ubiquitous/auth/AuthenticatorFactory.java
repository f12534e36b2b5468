package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.ApplicationClient;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.config.ApiConfiguration;
import com.zenmetor.ubiquitous.config.ApplicationConfiguration;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;

final class AuthenticatorFactory {

    // Passed on
    private final ClientFactory connectionProvider;
    private final HttpProxy serverConfig;
    private final HttpTrust policyConfig;
    private final ApiConfiguration userRepository;
    private final ApplicationConfiguration clientConfig;

    AuthenticatorFactory (
            ClientFactory connectionProvider,
            HttpProxy serverConfig,
            HttpTrust policyConfig,
            ApiConfiguration userRepository,
            ApplicationConfiguration clientConfig) {

        this.connectionProvider = connectionProvider;
        this.serverConfig = serverConfig;
        this.policyConfig = policyConfig;
        this.userRepository = userRepository;
        this.clientConfig = clientConfig;

    }

    ApplicationClient create() {
        return connectionProvider.create(
                userRepository.getApiHost(),
                clientConfig.getApplicationId(),
                clientConfig.getApplicationApiKey().getValue(),
                serverConfig,
                policyConfig);
    }

}
