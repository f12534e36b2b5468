/*
 * A snapshot of the current session and installation state, built by Jackson through the annotated
 * constructor.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SystemStatus implements Configurable {
	@JsonInclude
	public String sessionUsername;

	@JsonInclude
	public Long sessionTimeoutInMillis;

	/**
	 * A primitive boolean becomes false when its JSON property is absent during creator binding.
	 */
	public boolean setupComplete;

	public boolean appliance;

	@JsonInclude
	public String version;

    @JsonCreator
    public SystemStatus(
		@JsonProperty("sessionUsername") String sessionUsername,
        @JsonProperty("sessionTimeoutInMillis") Long sessionTimeoutInMillis,
        @JsonProperty("setupComplete") boolean setupComplete,
        @JsonProperty("appliance") boolean appliance,
        @JsonProperty("version") String version
    ) {
		this.sessionUsername = sessionUsername;
		this.sessionTimeoutInMillis = sessionTimeoutInMillis;
		this.setupComplete = setupComplete;
		this.appliance = appliance;
		this.version = version;
    }
}
