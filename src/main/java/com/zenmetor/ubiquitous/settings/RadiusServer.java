/*
 * Holds a RADIUS server's address and ports; the creator sets ipAddress, while port and portTls
 * are bound through their annotated fields and stay null when absent.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RadiusServer implements Configurable {
    @JsonProperty
    public String ipAddress;
    @JsonProperty
    public Integer port;
    @JsonProperty
    public Integer portTls;

    @JsonCreator
    public RadiusServer(@JsonProperty ("ipAddress") String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
