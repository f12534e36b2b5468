/*
 * Implements ClientFactory by constructing each client type directly and passing every argument
 * through unchanged; the three create overloads differ only in parameter count and order, so the
 * arguments a caller supplies decide which client it gets.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.client.ApiClient;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.appliance.ClientFactory;

final class DefaultEntityFactory implements ClientFactory {
    @Override
    public ApiClient create(String apiHost, String apiKey, HttpProxy proxy, HttpTrust trust) {
        return new ApiClient(apiHost, apiKey, proxy, trust);
    }

    @Override
    public LoginTCApplicationClient create(String apiHost, String applicationId, String apiKey, HttpProxy proxy, HttpTrust trust) {
        return new LoginTCApplicationClient(apiHost, applicationId, apiKey, proxy, trust);
    }

    @Override
    public LoginTCClient create(String apiHost, HttpProxy proxy, HttpTrust trust) {
        return new LoginTCClient(apiHost, proxy, trust);
    }
}
