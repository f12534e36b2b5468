/*
 * Base of the API's result objects, holding only a success flag that each subclass fixes through
 * this constructor. Two factories build a failed ErrorsResult, one from error details and one from
 * Bean Validation violations, and each returns an EnabledDefaults instance when there is nothing
 * to report. Violations are grouped by message and ordered with errorComparator before they are
 * wrapped.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Path;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ApiResult implements Configurable {

    public boolean success;

    @JsonCreator
    public ApiResult(@JsonProperty("success") boolean success) {

        this.success = success;
    }

    public static ApiResult fromErrors(Set<ErrorDetails> errors) {

        if (errors.isEmpty()) {

            return new EnabledDefaults();
        }

        return new ErrorsResult(errors);
    }

    public static <T> ApiResult fromViolations(Set<ConstraintViolation<T>> violations) {

        if (violations.isEmpty()) {

            return new EnabledDefaults();
        }

        // Each violation becomes one detail whose single field is its property path joined with
        // dots; for example, nodes server and port give "server.port".
        var errors = violations.stream()
                .map(x -> {
                    var field = StreamSupport.stream(x.getPropertyPath().spliterator(), false)
                            .map(Path.Node::getName)
                            .collect(Collectors.joining("."));
                    return new ErrorDetails(x.getMessage(), Set.of(field));
                })
                .collect(Collectors.toSet());

        var errorMap = new HashMap<String, ErrorDetails>();

        for (var error : errors) {
            
            // Errors sharing a message are merged into one with all their fields
            if (errorMap.containsKey(error.message)) {
                // Concatenation puts the fields already merged ahead of the new one, so "must not
                // be null" on host and then on port yields one detail with fields host, port.
                var fields = Stream.concat(errorMap.get(error.message).fields.stream(), error.fields.stream())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                errorMap.put(error.message, new ErrorDetails(error.message, fields));
            } else {
                errorMap.put(error.message, error);
            }
        }

        // The LinkedHashSet keeps the sorted order in the returned result.
        var sortedErrors = errorMap.values().stream()
                .sorted(errorComparator)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return new ErrorsResult(sortedErrors);
    }

    /**
     * Orders details by field count, then by each detail's alphabetically first field, then by
     * message. For example, {name} sorts before {email, port} because 1 < 2, and {host} sorts
     * before {port} by field name.
     */
    private static Comparator<ErrorDetails> errorComparator = (a, b) -> {

        if (a.equals(b))
            return 0;
        else if (a.fields.size() - b.fields.size() != 0)
            return a.fields.size() - b.fields.size();

        int result = 0;
        if (a.fields.size() > 0 && b.fields.size() > 0)
            result = a.fields.stream().sorted().collect(Collectors.toList()).get(0)
                    .compareTo(b.fields.stream().sorted().collect(Collectors.toList()).get(0));
        if (result != 0)
            return result;
        return a.message.compareTo(b.message);
    };

}
