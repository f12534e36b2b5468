/*
 * Reports the outcome of an operation: its type, its result and an error message, each mapped to
 * JSON by field name.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OperationResult implements Configurable {
    @JsonProperty
    public OperationType type;

    @JsonProperty
    public OperationOutcome result;

    @JsonProperty
    public String errorMessage;
}
