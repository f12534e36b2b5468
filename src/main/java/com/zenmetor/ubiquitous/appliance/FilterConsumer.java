package com.zenmetor.ubiquitous.appliance;

/**
 * Receives {@link InstantFilter} instances.
 */
public interface FilterConsumer {
    /**
     * Accept a filter.
     *
     * @param predicate the filter.
     */
    void accept(InstantFilter predicate);
}
