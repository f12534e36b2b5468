/*
 * Answers ZoneClock queries straight from the JVM: the current instant, the default time zone, and
 * every zone the runtime knows.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.appliance.ZoneClock;

import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

final class SystemTimeProvider implements ZoneClock {
    @Override
    public Instant now() {
        return Instant.now();
    }

    @Override
    public TimeZone getDefaultZone() {
        return TimeZone.getDefault();
    }

    @Override
    public Set<TimeZone> getAvailableZones() {
        // A new set is built on each call by resolving every available ID to its TimeZone.
        return Arrays.stream(TimeZone.getAvailableIDs())
                .map(TimeZone::getTimeZone)
                .collect(Collectors.toSet());
    }
}
