/*
 * A health check result that adds an API host and a message to the inherited nominal flag.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ConnectivityStatus extends StatusResult {
    @JsonProperty
    public String apiHost;
    @JsonProperty
    public String message;

    public ConnectivityStatus(boolean nominal, String apiHost, String message) {
        super(nominal);
        this.apiHost = apiHost;
        this.message = message;
    }

    /**
     * Jackson uses this constructor, so apiHost stays null after deserialization; only the
     * three-argument constructor sets it.
     */
    @JsonCreator
    public ConnectivityStatus(@JsonProperty ("nominal") boolean nominal, @JsonProperty ("message") String message) {
        super(nominal);
        this.message = message;
    }
}
