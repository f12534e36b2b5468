/*
 * Base for the health status results; holds the nominal flag that each status class here passes up
 * through super.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StatusResult {
    @JsonProperty
    public boolean nominal;

    @JsonCreator
    public StatusResult(@JsonProperty ("nominal") boolean nominal) {
        this.nominal = nominal;
    }
}
