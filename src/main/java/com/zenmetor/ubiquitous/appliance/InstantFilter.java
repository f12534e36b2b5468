package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;

/**
 * A predicate on an {@link java.time.Instant}.
 */
public interface InstantFilter {
    /**
     * Check whether the given instant matches this filter.
     *
     * @param instant the instant to check.
     * @return true if the instant matches this predicate.
     */
    boolean matches(Instant instant);
}
