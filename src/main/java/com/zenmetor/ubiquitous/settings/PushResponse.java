/*
 * Carries the outcome of a push request — type, result, state and reply or error text — as JSON
 * properties.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PushResponse implements Configurable {

    @JsonProperty
    public PushType type;

    @JsonProperty
    public PushResult result;

    @JsonProperty
    public String state;

    @JsonProperty
    public String replyMessage;

    @JsonProperty
    public String errorMessage;
}
