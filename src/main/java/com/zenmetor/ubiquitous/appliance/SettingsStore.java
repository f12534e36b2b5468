package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

/**
 * Read/write application configuration and raw data.
 */
public interface SettingsStore {
    /**
     * Load the current {@link UbiquitousConfig} configuration.
     *
     * @return the configuration.
     */
    UbiquitousConfig getSettings();

    /**
     * Replace the configuration.
     *
     * @param config the new configuration
     * @throws ConfigurationException thrown if the configuration is illegal
     */
    void setSettings(UbiquitousConfig config) throws ConfigurationException;

    /**
     * Load the stored raw data.
     *
     * @return bytes read.
     */
    byte[] getData();

    /**
     * Store raw data.
     *
     * @param data the bytes to write.
     */
    void setData(byte[] data);

    /**
     * Register for notifications.
     * @param listener to register.
     */
    void addListener(SettingsListener listener);

    /**
     * Stop receiving notifications.
     * @param listener to deregister.
     */
    void removeListener(SettingsListener listener);
}
