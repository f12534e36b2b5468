/*
 * Turns one RateLimitBucket into a JSON view of a blocked key. The bucket key becomes ipAddress,
 * the attempt count becomes numBlocks, and the block deadline becomes a DateTimeValue built
 * against now and tz.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.appliance.RateLimitBucket;

import java.time.Instant;
import java.util.TimeZone;

public class BlockStatus implements Configurable {

    public String ipAddress;

    @JsonProperty("tsBlockedUntil")
    public DateTimeValue tsBlockedUntilDto;

    public Long numBlocks;

    public static BlockStatus fromRateLimitBucket(RateLimitBucket rateLimitBucket, Instant now, TimeZone tz) {
        final BlockStatus result = new BlockStatus();

        result.ipAddress = rateLimitBucket.key();
        // Passing blockedUntil through epoch milliseconds drops any sub-millisecond part before
        // DateTimeValue.newInstance receives it.
        result.tsBlockedUntilDto = DateTimeValue.newInstance(Instant.ofEpochMilli(rateLimitBucket.blockedUntil().toEpochMilli()), now, tz);
        result.numBlocks = rateLimitBucket.attempts();

        return result;
    }

}
