/*
 * Describes a rate limit as a maximum attempt count plus a window and a lockout duration, and can
 * build one from a failed-login block configuration.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.FailedLoginBlockConfiguration;

import java.time.Duration;

public record RateLimitPolicy (
    int maxAttempts,
    Duration window,
    Duration lockout    
) {

    /**
     * Reads each configured number as seconds via intValue, so a block time window of 300 becomes
     * a five-minute Duration; a null from any of the three getters throws NullPointerException.
     */
    public RateLimitPolicy( FailedLoginBlockConfiguration configuration ) {
        this( configuration.getFailedLoginAttempts().intValue(), Duration.ofSeconds( configuration.getBlockTimeWindow().intValue() ), Duration.ofSeconds( configuration.getBlockDuration().intValue() ) );
    }

}
