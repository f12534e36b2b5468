/*
 * Carries a versioned configuration string and its accompanying secret as one JSON object; Jackson
 * builds it through the annotated constructor and writes it back from the public fields.
 */
package com.zenmetor.ubiquitous;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ConfigurationPayload {
    final static int CURRENT_VERSION = 1;

    @JsonInclude @JsonProperty("version")
    public int version;

    @JsonInclude @JsonProperty("configuration")
    public String configuration;

    @JsonInclude @JsonProperty("configurationSecret")
    public String configurationSecret;

    @JsonCreator
    public ConfigurationPayload(@JsonProperty("version") int version, @JsonProperty("configuration") String configuration, @JsonProperty("configurationSecret") String configurationSecret) {
        this.version = version;
        this.configuration = configuration;
        this.configurationSecret = configurationSecret;
    }
}
