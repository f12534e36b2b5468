/*
 * Declares storage for rate-limit buckets keyed by a RADIUS endpoint and a client address: lookup
 * of one bucket, listing every bucket of an endpoint, and calls to save, record a failure, clear
 * failures or unblock.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import java.util.Collection;
import java.util.Optional;

public interface RateLimitStore {

    Optional<RateLimitBucket> find(RadiusEndpoint endpoint, String address);

    void save(RadiusEndpoint endpoint, String address);

    void recordFailure(RadiusEndpoint endpoint, String address);

    void clearFailures(RadiusEndpoint endpoint, String address);

    void unblock(RadiusEndpoint endpoint, String address);

    Collection<RateLimitBucket> findAll(RadiusEndpoint endpoint);

}
