package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.group.ChallengeValidation2;

import jakarta.validation.constraints.NotNull;

public class UdpSecretConfig implements Configurable {
    @NotNull(message = "Secret is required", groups = ChallengeValidation2.class)
    @JsonProperty
    public String secret;
}
