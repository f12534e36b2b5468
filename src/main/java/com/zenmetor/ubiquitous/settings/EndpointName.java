package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.validation.ValidRadiusServerName;

public class EndpointName implements Configurable {

    /**
     * The name is checked only when validating with the UpdateOnlyValidation group. Other groups
     * accept any value, including null.
     */
    @ValidRadiusServerName(groups = { UpdateOnlyValidation.class })
    public String name;

    /**
     * Jackson builds instances only through this constructor, binding the single "name" property.
     */
    @JsonCreator
    public EndpointName(@JsonProperty("name") String name) {
        this.name = name;
    }
}
