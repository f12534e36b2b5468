/*
 * Builds the dashboard report: thirty consecutive day windows ending with today in the configured
 * time zone, per-window usage from the event store, and top-ten lists per event type over the same
 * thirty-day span, all combined by ReportSummary.from.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.settings.ReportSummary;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.EventType;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.TimeWindow;
import com.zenmetor.ubiquitous.appliance.ZoneClock;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@Authorized
@ConnectorSetupComplete
@Path("dashboard")
public class DashboardResource {
    private final int dayCount = 30;
    private final int resultLimit = 10;
    
    @Context
    ZoneClock clock;
    
    @Context
    SettingsStore configStore;
    
    @Context
    EventQuery eventRepository;
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    public Response getDashboard() {
        //Start of today in the configured time zone
        TimeZone timezone = clock.findZone(configStore.getSettings().getSettings().getTimeZone());
        // Truncates the current instant to local midnight in the configured zone, so the windows
        // follow that zone's calendar days.
        ZonedDateTime date = clock.now().atZone(timezone.toZoneId()).withHour(0).withMinute(0).withSecond(0).withNano(0);
        // plusDays on a ZonedDateTime keeps local time, so a window spanning a daylight-saving
        // change lasts 23 or 25 hours.
        ZonedDateTime endDate = date.plusDays(1);
        
        //Build ranges
        List<TimeWindow> windows = new ArrayList();
        // i = 0 is today, and addFirst puts each older day in front, so the list runs oldest to
        // newest: today−29 first and today last.
        for (int i = 0; i < dayCount; i++) {
            Instant start = date.minusDays(i).toInstant();
            Instant end = endDate.minusDays(i).toInstant();
            windows.addFirst(new TimeWindow(start, end));
        }
        
        //Query
        List values = eventRepository.findUsage(windows);
        
        //Query 
        TimeWindow all = new TimeWindow(date.minusDays((dayCount-1)).toInstant(), endDate.toInstant());
        // Each list is capped at resultLimit, ten entries, for one event type over the whole span.
        List topUsernames = eventRepository.findTopValues(all, EventType.ATTEMPT, resultLimit);
        List topSuccessefulUsernames = eventRepository.findTopValues(all, EventType.LOGIN, resultLimit);
        List topAuthWithoutPhoneUsernames = eventRepository.findTopValues(all, EventType.PASSTHROUGH, resultLimit);
        List topFailedLogins = eventRepository.findTopValues(all, EventType.FAILED, resultLimit);
        List topBlockedSenders = eventRepository.findTopValues(all, EventType.IP_ADDRESS_BLOCK, resultLimit);
       
        return Response.status(Response.Status.OK)
                .entity(ReportSummary.from(timezone, values, topUsernames, topSuccessefulUsernames, topAuthWithoutPhoneUsernames, topFailedLogins, topBlockedSenders))
                .build();
    }
}
