/*
 * Maps string keys to RateLimitBucket values, starting from an empty mutable HashMap.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.HashMap;
import java.util.Map;

record LimitTable( Map<String, RateLimitBucket> buckets) {

    public LimitTable() {
        this( new HashMap<>() );
    }

}
