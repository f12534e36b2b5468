/*
 * Holds the host, username and password for a host login. The values are checked only when
 * HostCredentialsGroup is validated: host must be non-blank and a valid hostname or IPv4 address,
 * password must be non-blank, and username must match the Pattern exactly. A null username passes
 * that Pattern check, because Bean Validation treats null as valid for Pattern.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.validation.HostnameValid;
import com.zenmetor.ubiquitous.config.dto.group.HostCredentialsGroup;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

public class HostCredentials implements Configurable {

    /**
     * Host.
     */
    @NotBlank(
        message = "Host is required",
        groups = HostCredentialsGroup.class
    )
    @HostnameValid(
        message = "Host must be a valid hostname or IPv4 address",
        groups = HostCredentialsGroup.class
    )
    public String host;

    /**
     * Username.
     */
    @Pattern(
        regexp = "logintc-user",
        message = "Username must be logintc-user",
        groups = HostCredentialsGroup.class
    )
    public String username;
    
    /**
     * Password.
     */
    @NotBlank(
        message = "Password is required",
        groups = HostCredentialsGroup.class
    )
    public String password;

    /**
     * Used by Jackson and by FingerprintedCredentials. All three values are stored as given, null
     * included, with no check at construction time.
     */
    @JsonCreator
    public HostCredentials(
        @JsonProperty("host") String host,
        @JsonProperty("username") String username,
        @JsonProperty("password") String password
    ) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

}
