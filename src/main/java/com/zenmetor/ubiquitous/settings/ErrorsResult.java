/*
 * Every constructor leads into the Jackson one, which fixes success to false and throws
 * NullPointerException for a null set. The no-argument form gives an empty set, and the
 * single-error and message forms wrap one ErrorDetails in an immutable Set.of.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Failed result carrying a set of error details.
 */
public final class ErrorsResult extends ApiResult {

    public Set<ErrorDetails> errors;

    @JsonCreator
    public ErrorsResult(
            @JsonProperty("errors") Set<ErrorDetails> errors) {

        super(false);

        this.errors = Objects.requireNonNull(errors);
    }

    public ErrorsResult() {
        this(Collections.emptySet());
    }

    public ErrorsResult(ErrorDetails error) {
        this(Set.of(error));
    }

    public ErrorsResult(String message) {
        this(new ErrorDetails(message));
    }

}
