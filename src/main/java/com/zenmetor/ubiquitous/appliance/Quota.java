/*
 * Pairs a non-null string value with a primitive count; a null value throws NullPointerException
 * at construction.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

public record Quota(
    String value,
    long count
) {

    public Quota {
        Objects.requireNonNull( value );
    }

}
