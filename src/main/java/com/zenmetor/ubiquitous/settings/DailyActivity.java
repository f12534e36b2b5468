/*
 * Holds one day's activity counts for a report and builds them from a usage window, labelling the
 * day by formatting the window's start with a formatter the caller supplies. The public fields and
 * the no-argument constructor let the object be filled field by field.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.appliance.WindowUsage;

import java.time.format.DateTimeFormatter;

public class DailyActivity {

    public String day;

    public long attempts;

    public long logins;

    public long passthroughs;

    public long failures;

    public long ipAddressBlocks;

    public DailyActivity() {}

    public DailyActivity(String day, long attempts, long logins, long passthroughs, long failures, long ipAddressBlocks) {
        super();
        this.day = day;
        this.attempts = attempts;
        this.logins = logins;
        this.passthroughs = passthroughs;
        this.failures = failures;
        this.ipAddressBlocks = ipAddressBlocks;
    }

    /**
     * Copies each counter from the window as is, so the counts are only as complete as the
     * window's own totals. The day label depends entirely on the formatter's pattern and zone.
     */
    public static DailyActivity from(final DateTimeFormatter dtf, final WindowUsage windowUsage) {
        final DailyActivity activity = new DailyActivity();
        activity.day = dtf.format(windowUsage.window().start());
        activity.attempts = windowUsage.attempts();
        activity.logins = windowUsage.logins();
        activity.passthroughs = windowUsage.passthroughs();
        activity.failures = windowUsage.failures();
        activity.ipAddressBlocks = windowUsage.ipAddressBlocks();
        return activity;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries are equal only when the day label and all five counters match. The day is
        // compared with equals on this object's value, so this object's day must not be null.
        return (obj instanceof DailyActivity other)
                && day.equals(other.day)
                && attempts == other.attempts
                && logins == other.logins
                && passthroughs == other.passthroughs
                && failures == other.failures
                && ipAddressBlocks == other.ipAddressBlocks;
    }
}
