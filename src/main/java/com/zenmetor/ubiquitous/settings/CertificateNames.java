/*
 * Names for a certificate: a common name and a list of subject alternative names, checked only in
 * HostnameGroup validation. Both fields are written to JSON even when null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.validation.HostnameValid;
import com.zenmetor.ubiquitous.config.dto.group.HostnameGroup;

import jakarta.validation.constraints.NotNull;

import java.util.List;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class CertificateNames implements Configurable {
    @JsonProperty
    @HostnameValid(message = "Common Name must be a valid hostname or IPv4 address", groups = HostnameGroup.class)
    public String commonName;

    @JsonProperty
    @NotNull(message = "Subject Alternative Name list is required", groups = HostnameGroup.class)
    public List<@HostnameValid(message = "Subject Alternative Name must be a valid hostname or IPv4 address", groups = HostnameGroup.class) String> sans;
}
