package com.zenmetor.ubiquitous;

import com.zenmetor.client.ApiClient;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.appliance.ClientFactory;

final class DefaultEntityFactory implements ClientFactory {
    @Override
    public ApiClient create(String customerId, String domain, HttpProxy proxy, HttpTrust trust) {
        return new ApiClient(customerId, domain, proxy, trust);
    }

    @Override
    public LoginTCApplicationClient create(String clientId, String clientSecret, String domain, HttpProxy proxy, HttpTrust trust) {
        return new LoginTCApplicationClient(clientId, clientSecret, domain, proxy, trust);
    }

    @Override
    public LoginTCClient create(String customerId, HttpProxy proxy, HttpTrust trust) {
        return new LoginTCClient(customerId, proxy, trust);
    }
}
