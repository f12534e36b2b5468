/*
 * A subject alternative name as a type and value pair; Jackson builds it through the creator, and
 * Include.ALWAYS writes null values instead of omitting them.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class SubjectAltName implements Configurable {

    public String type;

    public String value;

    @JsonCreator
    public SubjectAltName(
            @JsonProperty("type") String type,
            @JsonProperty("value") String value) {

        this.type = type;
        this.value = value;
    }

}
