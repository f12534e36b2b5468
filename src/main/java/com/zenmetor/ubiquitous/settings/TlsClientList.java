/*
 * Holds the TLS client entries, which must be present and number 1 to 25 under create and update
 * validation.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class TlsClientList implements Configurable {
    @NotNull(message = "Clients is required", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    @Size(min = 1, max = 25, message = "There must be at least one client certificate", groups = {
            CreateOnlyValidation.class, UpdateOnlyValidation.class })
    @JsonProperty
    public List<@Valid TlsClient> clients;
}
