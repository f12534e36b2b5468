/*
 * Pairs a value with its count for one row of a top-N list, and builds the row from a quota entry.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.appliance.Quota;

public class RankedEntry {

    public String value;

    public long count;

    public RankedEntry() {}

    public RankedEntry(String value, long count) {
        super();
        this.value = value;
        this.count = count;
    }

    /**
     * Copies value and count directly from the quota entry, so the order and ranking come from the
     * caller's list.
     */
    public static RankedEntry from(final Quota distribution) {
        final RankedEntry entry = new RankedEntry();
        entry.value = distribution.value();
        entry.count = distribution.count();
        return entry;
    }

    @Override
    public boolean equals(Object obj) {
        // Rows are equal when both value and count match; this row's value must not be null.
        return (obj instanceof RankedEntry other)
                && value.equals(other.value)
                && count == other.count;
    }
}
