package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;

/**
 * Implemented in order to receive callbacks when the configuration changes.
 *
 */
public interface SettingsListener {
    /**
     * Consume the new configuration.
     *
     * @param config the new configuration.
     */
    void onChange(UbiquitousConfig config);
}
