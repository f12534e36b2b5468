/*
 * Copies the seven per-channel Level values from ChannelLevels into a JSON object with one
 * property per channel. from reads the public fields directly and makes no checks. A null
 * ChannelLevels throws NullPointerException, and null levels are copied through as null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.appliance.ChannelLevels;
import com.zenmetor.ubiquitous.appliance.Level;

public class ConfigurationBundle implements Configurable {

    @JsonProperty("network")
    public Level network;

    @JsonProperty("credentials")
    public Level credentials;

    @JsonProperty("version")
    public Level version;

    /**
     * Serialized as hasConfiguration. Every other field's JSON name equals its Java name.
     */
    @JsonProperty("hasConfiguration")
    public Level configuration;

    @JsonProperty("application")
    public Level application;

    @JsonProperty("organization")
    public Level organization;

    @JsonProperty("caCertificates")
    public Level caCertificates;

    /**
     * Each target field takes the ChannelLevels field of the same name, so adding a channel means
     * adding both a field here and a line below.
     */
    public static ConfigurationBundle from(ChannelLevels channelLevels) {
        final ConfigurationBundle result = new ConfigurationBundle();

        result.network = channelLevels.network;
        result.credentials = channelLevels.credentials;
        result.version = channelLevels.version;
        result.configuration = channelLevels.configuration;
        result.application = channelLevels.application;
        result.organization = channelLevels.organization;
        result.caCertificates = channelLevels.caCertificates;

        return result;
    }

}
