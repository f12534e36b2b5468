/*
 * The selected time zone plus the list to choose from, both written even when null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.group.ValidationMarker;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class TimeZoneModel implements Configurable {

    @Valid
    @NotNull(message = "Time zone is required", groups = ValidationMarker.class)
    public TimeZoneEntry current;

    public List<TimeZoneEntry> available;

    @JsonCreator
    public TimeZoneModel(
            @JsonProperty("current") TimeZoneEntry current,
            @JsonProperty("available") List<TimeZoneEntry> available) {

        this.current = current;
        this.available = available;
    }
}
