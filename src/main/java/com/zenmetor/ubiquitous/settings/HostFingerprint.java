/*
 * Plain JSON holder that pairs a host and its IP address with a fingerprint string, and makes no
 * checks.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HostFingerprint implements Configurable {

    @JsonProperty("host")
    public String host;

    @JsonProperty("ipAddress")
    public String ipAddress;

    @JsonProperty("fingerprint")
    public String fingerprint;

    /**
     * Stores the three values as given, null included.
     */
    public HostFingerprint(
        @JsonProperty("host") String host,
        @JsonProperty("ipAddress") String ipAddress,
        @JsonProperty("fingerprint") String fingerprint
    ) {
        this.host = host;
        this.ipAddress = ipAddress;
        this.fingerprint = fingerprint;
    }

}
