package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.appliance.InstantFilter;
import com.zenmetor.ubiquitous.appliance.UpgradeCallback;

import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the lines of a tailed log file to the browser as server-sent events, until the browser goes away.
 * As a filter it is the heartbeat: each call sends a comment, so that a closed connection is noticed.
 */
class LogEventStream implements UpgradeCallback, InstantFilter {
    private static final Logger log = LoggerFactory.getLogger(LogEventStream.class);

    private final SseEventSink sink;
    private final Sse sse;

    LogEventStream(SseEventSink sink, Sse sse) {
        this.sink = sink;
        this.sse = sse;
    }

    @Override
    public boolean accept(String line) {
        if (sink.isClosed()) {
            return false;
        }
        sink.send(sse.newEventBuilder().data(line).build());
        return true;
    }

    @Override
    public boolean acceptAll(List<String> lines) {
        for (String line : lines) {
            if (!accept(line)) {
                return false;
            }
        }
        return !sink.isClosed();
    }

    @Override
    public void start() {
        // the file is not there (yet): the tail waits for it
    }

    @Override
    public void finish() {
        // the file was rotated: the tail goes on with the new one
    }

    @Override
    public void fail(Exception ex) {
        log.warn("Tailing the log file failed", ex);
        try {
            sink.close();
        } catch (IOException e) {
            log.debug("Closing the event stream failed", e);
        }
    }

    @Override
    public boolean isCancelled() {
        return sink.isClosed();
    }

    @Override
    public boolean matches(Instant instant) {
        if (sink.isClosed()) {
            return false;
        }
        sink.send(sse.newEventBuilder().comment(instant.toString()).build());
        return true;
    }
}
