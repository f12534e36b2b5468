/*
 * Immutable rate-limit state for one key: block expiry, governing policy and attempt count.
 */
package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;

public record RateLimitBucket(
    String key,
    Instant blockedUntil,
    RateLimitPolicy policy,
    long attempts
) {

    /**
     * Returns a copy with only the count replaced, since record components can't be reassigned.
     */
    RateLimitBucket withAttempts(long attempts) {
        return new RateLimitBucket(key, blockedUntil, policy, attempts);
    }
    
}
