package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;
import java.util.Set;
import java.util.TimeZone;

/**
 * Used to receive the current {@link java.time.Instant} and list {@link java.util.TimeZone}s.
 */
public interface ZoneClock {
    /**
     * Return the current instant.
     *
     * @return the instant.
     */
    Instant now();

    /**
     * Return the default {@link java.util.TimeZone}.
     *
     * @return default timezone.
     */
    TimeZone getDefaultZone();

    /**
     * Return the available {@link java.util.TimeZone}s.
     *
     * @return the set of timezones.
     */
    Set<TimeZone> getAvailableZones();

    /**
     * Locate a timezone from the list of available zones.
     *
     * @param id the zone id.
     * @return the {@link TimeZone} or the default {@link TimeZone} if not found.
     */
    default TimeZone findZone(String id) {
        return getAvailableZones().stream()
                .filter(z -> z.getID().equals(id))
                .findFirst().orElse(getDefaultZone());
    }
}
