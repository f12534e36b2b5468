package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public class ConfigHolder {
    private UbiquitousConfig config = null;
    private HostGroup policy = null;

    public UbiquitousConfig getConfig() {
        return config;
    }

    public void setConfig(UbiquitousConfig config) {
        this.config = config;
    }

    public HostGroup getPolicy() {
        return policy;
    }

    public void setPolicy(HostGroup premise) {
        this.policy = premise;
    }
}
