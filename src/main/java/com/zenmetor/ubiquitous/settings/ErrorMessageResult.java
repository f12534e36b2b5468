/*
 * The constructor fixes success to false and binds message from the JSON "message" property, so
 * every instance, including a deserialized one, is a failure.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Failed result carrying a single message.
 */
public final class ErrorMessageResult extends ApiResult {

    public String message;

    @JsonCreator
    public ErrorMessageResult(
            @JsonProperty("message") String message) {

        super(false);
        this.message = message;
    }
}
