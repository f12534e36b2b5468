/*
 * Syslog destination form; host, port, transport and facility are checked only under the syslog
 * group, and Include.ALWAYS writes every field even when null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.config.SyslogConfig;
import com.zenmetor.ubiquitous.config.dto.group.SyslogGroup;
import com.zenmetor.ubiquitous.config.dto.validation.HostnameValid;
import com.zenmetor.ubiquitous.config.dto.validation.PortValid;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class SyslogModel implements Configurable {

    public boolean enabled;

    @NotBlank(message = "Host is required", groups = SyslogGroup.class)
    @HostnameValid(message = "Host must be a valid hostname or IPv4 address", groups = SyslogGroup.class)
    public String host;

    /**
     * A missing port and an invalid one report the same message.
     */
    @NotNull(message = "Port must be a valid number", groups = SyslogGroup.class)
    @PortValid(message = "Port must be a valid number", groups = SyslogGroup.class)
    public Integer port;

    @NotBlank(message = "Transport is required", groups = SyslogGroup.class)
    public String transport;

    @NotBlank(message = "Facility is required", groups = SyslogGroup.class)
    public String facility;

    /**
     * Leaves enabled false and every other field null.
     */
    public SyslogModel() {
    }

    /**
     * enabled is set to true whatever the configuration holds, so every model built here reads as
     * enabled.
     */
    public static SyslogModel fromConfiguration(SyslogConfig config) {
        SyslogModel model = new SyslogModel();
        model.enabled = true;
        model.host = config.getHost();
        model.port = config.getPort();
        model.transport = config.getTransport();
        model.facility = config.getFacility();
        return model;
    }
}
