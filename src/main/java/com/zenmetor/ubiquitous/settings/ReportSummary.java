/*
 * Builds a report for the API from usage windows and five top-N lists. A single formatter, created
 * in the caller's time zone, labels every daily row, and each quota list is mapped row by row into
 * ranked entries. The input order is kept in every list.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.appliance.WindowUsage;
import com.zenmetor.ubiquitous.appliance.Quota;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;

public class ReportSummary implements Configurable {

    public List<DailyActivity> dailyActivities;

    public List<RankedEntry> topAttempts;

    public List<RankedEntry> topLogins;

    public List<RankedEntry> topPassthrough;

    public List<RankedEntry> topFailures;

    public List<RankedEntry> topIpAddressBlocks;

    private static final String dateFormat = "";

    public static ReportSummary from(
            final TimeZone timeZone,
            final List<WindowUsage> windowUsage,
            final List<Quota> topAttempts,
            final List<Quota> topLogins,
            final List<Quota> topPassthrough,
            final List<Quota> topFailures,
            final List<Quota> topIpAddressBlocks
    ) {
        // The zone comes from the caller's TimeZone, so the same window start can carry a
        // different day label in another zone. The formatter is built once and reused for every
        // window.
        final DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dateFormat).withZone(timeZone.toZoneId());
        final ReportSummary summary = new ReportSummary();
        // Stream.toList returns unmodifiable lists, so callers cannot add to or remove from the
        // summary's lists afterwards.
        summary.dailyActivities = windowUsage.stream().map(usage -> DailyActivity.from(dtf, usage)).toList();
        summary.topAttempts = topAttempts.stream().map(RankedEntry::from).toList();
        summary.topLogins = topLogins.stream().map(RankedEntry::from).toList();
        summary.topPassthrough = topPassthrough.stream().map(RankedEntry::from).toList();
        summary.topFailures = topFailures.stream().map(RankedEntry::from).toList();
        // Each input list must be non-null; a null list throws when it is streamed.
        summary.topIpAddressBlocks = topIpAddressBlocks.stream().map(RankedEntry::from).toList();
        return summary;
    }
}
