/*
 * Top-level API configuration that Jackson builds through its constructor from the "logintc" and
 * "settings" keys, with validation cascading into both parts. Their null checks run only in
 * ApiDetailsGroup, while the class-level @ValidSettings check runs in ConfigGroup.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.validation.ValidSettings;
import com.zenmetor.ubiquitous.config.dto.group.ApiDetailsGroup;
import com.zenmetor.ubiquitous.config.dto.group.ConfigGroup;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

@ValidSettings(groups = ConfigGroup.class)
public class ApiConfig implements Configurable {
    @Valid
    @NotNull(message = "LoginTC API details are required", groups = ApiDetailsGroup.class)
    public ApiSettings logintc;

    @Valid
    @NotNull(message = "Settings details are required", groups = ApiDetailsGroup.class)
    public ConnectionSettings settings;

    @JsonCreator
    public ApiConfig(@JsonProperty ("logintc") ApiSettings logintc, @JsonProperty ("settings") ConnectionSettings connection) {
        this.logintc = logintc;
        this.settings = connection;
    }
}
