package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RadiusServer2 implements Configurable {
    @JsonProperty
    public String ipAddress;
    @JsonProperty
    public Integer port;
    @JsonProperty
    public Integer portTls;

    @JsonCreator
    public RadiusServer2(@JsonProperty ("ipAddress") String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
