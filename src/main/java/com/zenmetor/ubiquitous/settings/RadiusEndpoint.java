/*
 * View of a configured endpoint that keeps only its id and name; the ALWAYS inclusion keeps both
 * keys in the JSON even when they are null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.Endpoint;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class RadiusEndpoint implements Configurable {

    public String id;

    public String name;

    public RadiusEndpoint() {
    }

    @JsonCreator
    public RadiusEndpoint(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name) {

        this.id = id;
        this.name = name;
    }

    /**
     * Copies id and name from the configuration Endpoint; a null endpoint fails here because its
     * getters are called directly.
     */
    public static RadiusEndpoint fromConfiguration(Endpoint endpoint) {

        var endpointInfo = new RadiusEndpoint();
        endpointInfo.id = endpoint.getId();
        endpointInfo.name = endpoint.getName();

        return endpointInfo;
    }

}
