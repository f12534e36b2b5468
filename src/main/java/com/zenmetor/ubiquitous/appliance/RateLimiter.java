/*
 * Blocks addresses per RadiusEndpoint after repeated failed logins. It keeps two maps keyed by
 * endpoint id: failure timestamps per address, and active blocks per address. recordFailure
 * appends a timestamp; once the configured attempt count falls inside the time window, the history
 * is replaced by a block lasting the configured duration. Stale entries are pruned lazily: expire
 * runs in recordFailure and findAll, and find drops an ended block when it looks one up. onChange
 * discards state for endpoints that leave the config or turn blocking off. Every public method is
 * synchronized on the instance, which is what guards the plain HashMaps.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.Endpoint;
import com.zenmetor.ubiquitous.config.FailedLoginBlockConfiguration;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RateLimiter implements RateLimitStore, SettingsListener {
    /**
     * Source of the current instant for every block and window check.
     */
    private final ZoneClock clock;
    /**
     * Endpoint id to the active blocks of that endpoint, keyed by address.
     */
    private final Map<String, LimitTable> blocks = new HashMap<>();
    /**
     * Endpoint id to failure timestamps per address, oldest first because recordFailure only
     * appends.
     */
    private final Map<String, AttemptHistory> attempts = new HashMap<>();

    public RateLimiter(ZoneClock clock) {
        this.clock = clock;
    }

    @Override
    public synchronized Optional<RateLimitBucket> find(RadiusEndpoint endpoint, String address) {
        Instant instant = clock.now();

        if (endpoint.getClient().getBlockFailedLogins().isEmpty()) {
            return Optional.empty();
        }

        if (!blocks.containsKey(endpoint.getId())) {
            return Optional.empty();
        }

        LimitTable table = blocks.get(endpoint.getId());
        if (!table.buckets().containsKey(address)) {
            return Optional.empty();
        }

        RateLimitBucket bucket = table.buckets().get(address);
        // A block ending exactly now counts as ended: isAfter is false, so the bucket is removed
        // below.
        if (bucket.blockedUntil().isAfter(instant)) {
            return Optional.of(bucket);
        }

        table.buckets().remove(address);

        return Optional.empty();
    }

    @Override
    public synchronized void save(RadiusEndpoint endpoint, String address) {
        LimitTable table = blocks.get(endpoint.getId());
        if (table == null) {
            return;
        }

        RateLimitBucket bucket = table.buckets().get(address);
        if (bucket == null) {
            return;
        }

        bucket = bucket.withAttempts(bucket.attempts() + 1L);
        table.buckets().put(address, bucket);
    }

    // Records a failed attempt and blocks the user once the configured limit is reached
    @Override
    public synchronized void recordFailure(RadiusEndpoint endpoint, String address) {
        Instant instant = clock.now();
        // Prunes first, so failures older than the time window never count toward the limit.
        expire(endpoint, instant);

        if (endpoint.getClient().getBlockFailedLogins().isEmpty()) {
            return;
        }

        // While an address is blocked, further failures are not recorded. Calling the synchronized
        // find here is allowed because Java monitors are reentrant.
        if (find(endpoint, address).isPresent()) {
            return;
        }

        if (!attempts.containsKey(endpoint.getId())) {
            attempts.put(endpoint.getId(), new AttemptHistory());
        }

        FailedLoginBlockConfiguration config = endpoint.getClient().getBlockFailedLogins().get();
        AttemptHistory history = attempts.get(endpoint.getId());
        if (!history.histories().containsKey(address)) {
            history.histories().put(address, new LinkedList<>());
        }

        LinkedList<Instant> list = history.histories().get(address);
        list.addLast(instant);

        // With FailedLoginAttempts set to 3, the first two failures return here; the third makes
        // the size 3 and falls through to block.
        if (list.size() < config.getFailedLoginAttempts()) {
            return;
        }

        // From here on, instant is the end of the block. For example, a BlockDuration of 300 ends
        // the block 300 seconds after the failure that triggered it.
        instant = instant.plus(Duration.ofSeconds(config.getBlockDuration()));

        RateLimitPolicy policy = new RateLimitPolicy(config);
        if (!blocks.containsKey(endpoint.getId())) {
            blocks.put(endpoint.getId(), new LimitTable());
        }

        LimitTable table = blocks.get(endpoint.getId());
        // A new block starts with zero attempts and overwrites any earlier bucket for the address.
        RateLimitBucket bucket = new RateLimitBucket(address, instant, policy, 0L);
        table.buckets().put(address, bucket);

        // Clearing the history means counting starts again from zero once the block ends.
        history.histories().remove(address);
    }

    @Override
    public synchronized void clearFailures(RadiusEndpoint endpoint, String address) {
        if (attempts.containsKey(endpoint.getId())) {
            AttemptHistory history = attempts.get(endpoint.getId());
            history.histories().remove(address);
        }
    }

    @Override
    public synchronized void unblock(RadiusEndpoint endpoint, String address) {
        if (blocks.containsKey(endpoint.getId())) {
            LimitTable table = blocks.get(endpoint.getId());
            table.buckets().remove(address);
        }
    }

    @Override
    public synchronized Collection<RateLimitBucket> findAll(RadiusEndpoint endpoint) {
        Instant now = clock.now();
        expire(endpoint, now);

        // The fallback empty table is not stored. The returned list is a copy, so changes to it do
        // not reach the table.
        LimitTable table = blocks.getOrDefault(endpoint.getId(), new LimitTable());
        return new ArrayList<>(table.buckets().values());
    }

    @Override
    public synchronized void onChange(UbiquitousConfig config) {
        // Collectors.toMap throws IllegalStateException if two configured endpoints share an id.
        Map<String, Endpoint> servers = config.getRadiusEndpoints().stream()
                .collect(
                        Collectors.toMap(
                                Endpoint::getId,
                                Function.identity()));

        Set<String> identifiers = servers.keySet();
        // Drops block tables for endpoints that are no longer configured or no longer block failed
        // logins. Removal goes through the iterator, so the loop never triggers a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, LimitTable>> iterator = blocks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LimitTable> entry = iterator.next();
            if (!identifiers.contains(entry.getKey())) {
                iterator.remove();
            } else if (((RadiusEndpoint) servers.get(entry.getKey())).getClient().getBlockFailedLogins().isEmpty()) {
                iterator.remove();
            }
        }

        // Applies the same rule to failure histories.
        Iterator<Map.Entry<String, AttemptHistory>> attemptIterator = attempts.entrySet().iterator();
        while (attemptIterator.hasNext()) {
            Map.Entry<String, AttemptHistory> entry = attemptIterator.next();
            if (!identifiers.contains(entry.getKey())) {
                attemptIterator.remove();
            } else if (((RadiusEndpoint) servers.get(entry.getKey())).getClient().getBlockFailedLogins().isEmpty()) {
                attemptIterator.remove();
            }
        }
    }

    // Drops ended blocks and failed attempts older than the block time window
    private void expire(RadiusEndpoint endpoint, Instant instant) {
        // With blocking turned off, all state for the endpoint is discarded.
        if (endpoint.getClient().getBlockFailedLogins().isEmpty()) {
            blocks.remove(endpoint.getId());
            attempts.remove(endpoint.getId());
            return;
        }
        FailedLoginBlockConfiguration configuration = endpoint.getClient().getBlockFailedLogins().get();

        if (blocks.containsKey(endpoint.getId())) {
            LimitTable table = blocks.get(endpoint.getId());
            Iterator<Map.Entry<String, RateLimitBucket>> iterator = table.buckets().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, RateLimitBucket> bucket = iterator.next();
                // Uses isBefore, so a block ending exactly at instant survives this pass, while
                // find would already treat it as ended.
                if (bucket.getValue().blockedUntil().isBefore(instant)) {
                    iterator.remove();
                }
            }
        }

        // Cutoff for failures: with a BlockTimeWindow of 60 and current time T, failures before T
        // minus 60 seconds are dropped, and one exactly at the cutoff is kept.
        instant = instant.minus(Duration.ofSeconds(configuration.getBlockTimeWindow()));

        if (!attempts.containsKey(endpoint.getId())) {
            return;
        }

        AttemptHistory table = attempts.get(endpoint.getId());
        Iterator<Map.Entry<String, LinkedList<Instant>>> iterator = table.histories().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LinkedList<Instant>> entry = iterator.next();
            LinkedList<Instant> list = entry.getValue();

            Iterator<Instant> instantIterator = list.iterator();
            while (instantIterator.hasNext()) {
                Instant value = instantIterator.next();
                if (value.isBefore(instant)) {
                    instantIterator.remove();
                }
            }
            // Addresses left with no failures are removed; recordFailure creates a new list when
            // the address fails again.
            if (list.isEmpty()) {
                iterator.remove();
            }
        }
    }
}
