/*
 * Background thread that turns queued leases into stored event rows. Each loop blocks until one
 * lease is available and then drains whatever else is already waiting into the same batch. It
 * saves one Event per lease, using a fresh UUID, the lease time, the event type mapped from the
 * context type, and the context name as value1. The store is bound for each batch and closed when
 * the batch ends. The loop runs until the thread is interrupted.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.certificate.UuidGenerator;
import com.zenmetor.ubiquitous.d.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains the recorder's queue and persists each entry as an event row.
 */
class EventWriterThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(EventWriterThread.class);
    /** Persistence gateway for events. */
    private final JpaEventStore store;
    /** Generates the event identifiers. */
    private final UuidGenerator ids;
    /** Queue of pending events to persist. */
    private final BlockingQueue<ContextLease> pending;

    EventWriterThread(JpaEventStore store, ByteSink random, BlockingQueue<ContextLease> pending) {
        this.store = Objects.requireNonNull(store);
        this.ids = new UuidGenerator(Objects.requireNonNull(random));
        this.pending = Objects.requireNonNull(pending);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                List<ContextLease> batch = new ArrayList<>();
                batch.add(pending.take());
                // drainTo does not block, so a batch is the lease just taken plus any already
                // queued; for example, one taken and four waiting gives a batch of five.
                pending.drainTo(batch);
                // The same store object is closed at the end of every batch and bound again by
                // bindEntityManager at the start of the next one.
                try (JpaEventStore store = this.store) {
                    store.bindEntityManager();
                    for (ContextLease lease : batch) {
                        Event event = new Event(ids.nextUuid(), lease.time());
                        event.setType(LoginEventRecorder.toEventType(lease.context().type()));
                        event.setValue1(lease.context().name());
                        store.save(event);
                    }
                } catch (RuntimeException e) {
                    // A runtime failure is logged with the batch size and the batch is dropped;
                    // the loop goes on to wait for the next lease.
                    log.warn("Could not save {} events", batch.size(), e);
                }
            }
        } catch (InterruptedException e) {
            // take throws when the thread is interrupted while waiting, so the interrupt flag is
            // set again before run returns.
            Thread.currentThread().interrupt();
        }
    }
}
