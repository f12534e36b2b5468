/*
 * Connection options for outbound HTTP, a proxy and an HTTPS trust configuration, both set by
 * Jackson through the constructor.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;

public class ConnectionSettings implements Configurable {
    @Valid
    public ProxySettings httpProxy;
    
    @Valid
    public CertificateSettings httpsTrust;
    
    @JsonCreator
    public ConnectionSettings(
            @JsonProperty ("httpProxy") ProxySettings httpProxy,
            @JsonProperty ("httpsTrust") CertificateSettings httpsTrust) {
        this.httpProxy = httpProxy;
        this.httpsTrust = httpsTrust;
    }
}
