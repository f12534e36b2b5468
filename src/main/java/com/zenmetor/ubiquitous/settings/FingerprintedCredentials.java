/*
 * Host credentials extended with a certificate fingerprint, which must be non-blank when
 * HostCredentialsGroup is validated.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.group.HostCredentialsGroup;

import jakarta.validation.constraints.NotBlank;

public class FingerprintedCredentials extends HostCredentials {
    
    /**
     * Certificate fingerprint.
     */
    @NotBlank(
        message = "Fingerprint is required",
        groups = HostCredentialsGroup.class
    )
    public String fingerprint;

    /**
     * Jackson builds instances through this constructor. host, username and password pass to
     * HostCredentials unchanged, and fingerprint is stored as given until validation runs.
     */
    @JsonCreator
    public FingerprintedCredentials(
        @JsonProperty("host") String host,
        @JsonProperty("username") String username,
        @JsonProperty("password") String password,
        @JsonProperty("fingerprint") String fingerprint
    ) {
        super(host, username, password);
        this.fingerprint = fingerprint;
    }

}
