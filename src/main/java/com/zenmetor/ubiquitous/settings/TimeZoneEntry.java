/*
 * Pairs a time zone id with its UTC offset at a given instant.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.config.dto.group.ValidationMarker;
import com.zenmetor.ubiquitous.config.dto.validation.ValidTimeZone;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.TimeZone;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class TimeZoneEntry implements Configurable {

    @ValidTimeZone(message = "Time zone is invalid", groups = ValidationMarker.class)
    public String id;

    /** The zone's offset from UTC at the time the entry was made, e.g. "+05:30". */
    public String offset;

    public static TimeZoneEntry fromTimeZone(TimeZone timeZone, Instant now) {
        TimeZoneEntry entry = new TimeZoneEntry();
        entry.id = timeZone.getID();
        // getOffset returns milliseconds, including daylight saving at that instant, which are
        // divided down to seconds: 19800000 ms gives 19800 s and "+05:30", and an offset of zero
        // gives "Z".
        entry.offset = ZoneOffset.ofTotalSeconds(timeZone.getOffset(now.toEpochMilli()) / 1000).getId();
        return entry;
    }
}
