/*
 * Wraps NtpSettings with a version number so the time sync settings travel as a single versioned
 * JSON object, built by Jackson through the annotated constructor.
 */
package com.zenmetor.ubiquitous;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class TimeSyncConfig {
    private final static int CURRENT_VERSION = 1;

    @JsonInclude @JsonProperty("version")
    public int version;

    @JsonInclude @JsonProperty("ntpSettings")
    public NtpSettings ntpSettings;

    @JsonCreator
    public TimeSyncConfig(@JsonProperty("version") int version, @JsonProperty("ntpSettings") NtpSettings ntpSettings) {
        this.version = version;
        // If the JSON has no ntpSettings key, this is null, so readers must check before using it.
        this.ntpSettings = ntpSettings;
    }
}
