/*
 * One attribute of a distinguished name, built by CertificateInfo for each subject and issuer
 * attribute: the attribute type, a label for showing it, and its value. Null members still appear
 * in the JSON because of the ALWAYS inclusion.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class RdnAttribute implements Configurable {

    public String type;

    public String typeDisplayName;

    public String value;

    @JsonCreator
    public RdnAttribute(
            @JsonProperty("type") String type,
            @JsonProperty("typeDisplayName") String typeDisplayName,
            @JsonProperty("value") String value) {

        this.type = type;
        this.typeDisplayName = typeDisplayName;
        this.value = value;
    }

}
