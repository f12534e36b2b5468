/*
 * Declares three overloads that build clients from an API key plus proxy and trust settings; they
 * differ only in whether a secret key and a domain are also taken.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.client.ApiClient;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;

public interface ClientFactory {
    ApiClient create(String apiKey, String domain, HttpProxy httpClientProxy, HttpTrust ssl);
    LoginTCApplicationClient create(String apiKey, String secretKey, String domain, HttpProxy httpClientProxy, HttpTrust ssl);
    LoginTCClient create(String apiKey, HttpProxy httpClientProxy, HttpTrust ssl);

}
