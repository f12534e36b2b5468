package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

/**
 * Counts of attempts, logins, passthroughs, failures and address blocks for one non-null
 * TimeWindow.
 */
public record WindowUsage(
    TimeWindow window,
    long attempts,
    long logins,
    long passthroughs,
    long failures,
    long ipAddressBlocks
) {

    public WindowUsage {
        Objects.requireNonNull( window );
    }

}
