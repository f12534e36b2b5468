/*
 * A lightweight pointer to a RADIUS endpoint entry that holds only its id and display name, and
 * always serializes both. It can be built empty, by Jackson through the annotated constructor, or
 * from an EndpointTarget.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.EndpointTarget;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class RadiusDirectoryReference implements Configurable {
    public String id;
    public String name;

    public RadiusDirectoryReference() {}

    /**
     * Jackson binds the JSON properties "id" and "name" to these arguments; a property missing
     * from the JSON arrives as null.
     */
    @JsonCreator
    public RadiusDirectoryReference(@JsonProperty("id") String id, @JsonProperty("name") String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies only the id and name, so host, port, transport and secret stay out of the reference.
     */
    public static RadiusDirectoryReference fromConfiguration(EndpointTarget endpointTarget) {
        RadiusDirectoryReference radiusDirectoryReference = new RadiusDirectoryReference();
        radiusDirectoryReference.id = endpointTarget.getId();
        radiusDirectoryReference.name = endpointTarget.getName();
        return radiusDirectoryReference;
    }
}
