/*
 * A health check result carrying a load figure alongside the nominal flag, built by Jackson
 * through its constructor.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CpuStatus extends StatusResult {
    @JsonProperty
    public double load;

    @JsonCreator
    public CpuStatus(@JsonProperty ("nominal") boolean nominal, @JsonProperty ("load") double load) {
        super(nominal);
        this.load = load;
    }
}
