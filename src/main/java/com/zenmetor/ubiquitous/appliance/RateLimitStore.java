package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import java.util.Collection;
import java.util.Optional;

public interface RateLimitStore {

    Optional<RateLimitBucket> find(RadiusEndpoint endpoint, String username);

    void save(RadiusEndpoint endpoint, String username);

    void delete(RadiusEndpoint endpoint, String username);

    void reset(RadiusEndpoint endpoint, String username);

    void expire(RadiusEndpoint endpoint, String username);

    Collection<RateLimitBucket> findAll(RadiusEndpoint endpoint);

}
