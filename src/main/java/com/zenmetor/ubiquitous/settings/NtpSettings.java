/*
 * NTP configuration, an enabled flag and a list of servers, validated only in NtpGroup. The
 * class-level @ValidateWhenEnabled runs in that same group alongside the field checks.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.validation.HostnameValid;
import com.zenmetor.ubiquitous.config.dto.validation.ValidateWhenEnabled;
import com.zenmetor.ubiquitous.config.dto.group.NtpGroup;

import jakarta.validation.constraints.NotNull;

import java.util.List;

@ValidateWhenEnabled(groups = NtpGroup.class)
public class NtpSettings implements Configurable {
    @JsonProperty
    @NotNull(message = "Enabled field is required", groups = NtpGroup.class)
    public Boolean enabled;

    @JsonProperty
    @NotNull(message = "Server list is required", groups = NtpGroup.class)
    public List<@HostnameValid(message = "Server must be a valid hostname or IPv4 address", groups = NtpGroup.class) String> servers;

    @JsonCreator
    public NtpSettings(@JsonProperty ("enabled") Boolean isEnabled, @JsonProperty ("servers") List<String> servers) {
        this.enabled = isEnabled;
        this.servers = servers;
    }
}
