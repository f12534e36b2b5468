/*
 * Holds the current UbiquitousConfig and a HostGroup as plain mutable fields with no
 * synchronization; both stay null until set, so getters can return null.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public class ConfigHolder {
    private UbiquitousConfig config = null;
    private HostGroup ntpSettings = null;

    public UbiquitousConfig getConfig() {
        return config;
    }

    public void setConfig(UbiquitousConfig config) {
        this.config = config;
    }

    public HostGroup getNtpSettings() {
        return ntpSettings;
    }

    public void setNtpSettings(HostGroup ntpSettings) {
        this.ntpSettings = ntpSettings;
    }
}
