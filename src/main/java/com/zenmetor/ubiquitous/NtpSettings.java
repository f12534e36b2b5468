/*
 * Holds whether NTP sync is on and which servers to use, as a JSON object that Jackson maps
 * through the annotated constructor.
 */
package com.zenmetor.ubiquitous;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public final class NtpSettings {
    @JsonInclude @JsonProperty("enabled")
    public boolean enabled;

    @JsonInclude @JsonProperty("servers")
    public List<String> servers;

    @JsonCreator
    public NtpSettings(@JsonProperty("enabled") boolean enabled, @JsonProperty("servers") List<String> servers) {
        this.enabled = enabled;
        // The list reference is stored as given, so later changes made by the caller show through
        // here.
        this.servers = servers;
    }
}
