package com.zenmetor.ubiquitous.connectorimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.sse.OutboundSseEvent;
import jakarta.ws.rs.sse.SseEventSink;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.jboss.resteasy.plugins.providers.sse.SseImpl;
import org.junit.jupiter.api.Test;

class LogEventStreamTest {
    private static final class Sink implements SseEventSink {
        final List<OutboundSseEvent> events = new ArrayList<>();
        boolean closed;

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public CompletionStage<?> send(OutboundSseEvent event) {
            events.add(event);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    void sendsLinesAndHeartbeatsUntilTheBrowserGoesAway() {
        Sink sink = new Sink();
        LogEventStream stream = new LogEventStream(sink, new SseImpl());

        assertTrue(stream.acceptAll(List.of("first", "second")));
        assertTrue(stream.accept("third"));
        assertTrue(stream.matches(Instant.EPOCH));
        assertFalse(stream.isCancelled());
        assertEquals(List.of("first", "second", "third"), sink.events.subList(0, 3).stream().map(OutboundSseEvent::getData).toList());
        assertEquals(4, sink.events.size());

        sink.closed = true;
        assertFalse(stream.accept("late"));
        assertFalse(stream.acceptAll(List.of("late")));
        assertFalse(stream.matches(Instant.EPOCH));
        assertTrue(stream.isCancelled());
        assertEquals(4, sink.events.size());
    }

    @Test
    void aFailedTailClosesTheStream() {
        Sink sink = new Sink();
        new LogEventStream(sink, new SseImpl()).fail(new java.io.IOException("gone"));
        assertTrue(sink.closed);
    }
}
