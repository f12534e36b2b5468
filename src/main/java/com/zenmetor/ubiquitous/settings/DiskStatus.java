/*
 * Disk health result with total and free amounts as longs plus the inherited nominal flag; Jackson
 * passes all three to the constructor.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DiskStatus extends StatusResult {
    @JsonProperty
    public long total;
    @JsonProperty
    public long free;

    @JsonCreator
    public DiskStatus(@JsonProperty ("nominal") boolean nominal, @JsonProperty ("total") long total, @JsonProperty ("free") long free) {
        super(nominal);
        this.total = total;
        this.free = free;
    }
}
