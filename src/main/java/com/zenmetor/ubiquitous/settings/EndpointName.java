package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.group.ApplicationValidation2;
import com.zenmetor.ubiquitous.config.dto.validation.ValidRadiusServerName;

public class EndpointName implements Configurable {

    /**
     * The name is checked only when validating with the ApplicationValidation2 group. Other groups
     * accept any value, including null.
     */
    @ValidRadiusServerName(groups = { ApplicationValidation2.class })
    public String name;

    /**
     * Jackson builds instances only through this constructor, binding the single "name" property.
     */
    @JsonCreator
    public EndpointName(@JsonProperty("name") String name) {
        this.name = name;
    }
}
