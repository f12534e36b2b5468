/*
 * Groups the UDP secret and TLS client list so both are written to JSON even when null, and
 * validation cascades into each.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.Valid;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class RadiusTransports implements Configurable {
    @Valid
    public UdpSecretConfig udp;
    @Valid
    public TlsClientList tls;
}
