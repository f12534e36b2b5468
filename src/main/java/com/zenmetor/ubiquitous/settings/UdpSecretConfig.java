/*
 * Holds the UDP shared secret; it is required only under create validation, so an update may leave
 * it null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;

import jakarta.validation.constraints.NotNull;

public class UdpSecretConfig implements Configurable {
    @NotNull(message = "Secret is required", groups = CreateOnlyValidation.class)
    @JsonProperty
    public String secret;
}
