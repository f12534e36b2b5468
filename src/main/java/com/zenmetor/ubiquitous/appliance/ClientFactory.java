package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.client.ApiClient;
import com.zenmetor.client.ApplicationClient;
import com.zenmetor.client.BasicClient;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;

public interface ClientFactory {
    ApiClient create(String apiKey, String domain, HttpProxy httpClientProxy, HttpTrust ssl);
    ApplicationClient create(String apiKey, String secretKey, String domain, HttpProxy httpClientProxy, HttpTrust ssl);
    BasicClient create(String apiKey, HttpProxy httpClientProxy, HttpTrust ssl);

}
