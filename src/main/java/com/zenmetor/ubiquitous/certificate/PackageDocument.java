/*
 * Gives the JSON shape of a package's plaintext, with both byte payloads carried as Base64
 * strings. Jackson writes the three public fields under these names and reads them back through
 * the annotated constructor.
 */
package com.zenmetor.ubiquitous.certificate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class PackageDocument {

    @JsonProperty("version")
    @JsonInclude
    public String version;

    @JsonProperty("applianceSettings")
    @JsonInclude
    public String applianceSettings;

    @JsonProperty("configuration")
    @JsonInclude
    public String configuration;

    @JsonCreator
    public PackageDocument(@JsonProperty("version") final String version,
                           @JsonProperty("applianceSettings") final String applianceSettings,
                           @JsonProperty("configuration") final String configuration) {
        this.version = version;
        this.applianceSettings = applianceSettings;
        this.configuration = configuration;
    }
}
