/*
 * Successful result that writes its OrganizationHolder under the JSON key "object", the same key
 * the constructor reads it from.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrganizationResult extends ApiResult {

    @JsonProperty(value="object")
    public OrganizationHolder connectorInfoOrganization;

    public OrganizationResult(@JsonProperty(value="object") OrganizationHolder connectorInfo) {

        super(true);
        this.connectorInfoOrganization = connectorInfo;
    }
}
