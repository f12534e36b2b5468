package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/**
 * A point in time as the admin pages show it: the instant, the same instant in the appliance's time zone,
 * and whether it lies before the given "now".
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class DateTimeValue implements Configurable {

    public long timestamp;

    public String formatted;

    public boolean isPast;

    public static DateTimeValue newInstance(Instant instant, Instant now, TimeZone timeZone) {
        var value = new DateTimeValue();
        value.timestamp = instant.toEpochMilli();
        value.formatted = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(timeZone.toZoneId()));
        value.isPast = instant.isBefore(now);
        return value;
    }
}
