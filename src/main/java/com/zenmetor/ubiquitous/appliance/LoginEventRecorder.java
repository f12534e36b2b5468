/*
 * Records authentication events asynchronously and answers usage queries over the stored events.
 * store stamps each ServiceContext with the clock's time and offers it to a bounded queue without
 * blocking. The EventWriterThread launched by start is handed that queue, the ByteSink and the
 * JpaEventStore, and start also schedules an EventPurgeTask hourly. stop shuts both down for good,
 * so a recorder runs at most once. findUsage and findTopValues bind the same store per call and
 * return an empty list when a query fails.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.d.Event;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffered, asynchronous recorder for authentication events.
 */
public final class LoginEventRecorder implements EventQuery {
    /** The log. */
    static final Logger log = LoggerFactory.getLogger(LoginEventRecorder.class);
    /** Retain events for a maximum of 32 days. */
    static final Duration RETENTION = Duration.ofDays(32);
    /** Purges events every hour. */
    private static final Duration PURGE_INTERVAL = Duration.ofMinutes(60);
    /** Bound in-memory backlog to prevent unbounded growth. */
    private static final int QUEUE_CAPACITY = 4096;
    private static final int MAX_EVENT_COUNT = 1000000;
    private static final int MAX_RECORDS = 10000;
    /** Time source. */
    private final ZoneClock timeSource;
    /** Random bytes for the event identifiers. */
    private final ByteSink random;
    /** Queue of pending events to persist. */
    private final BlockingQueue<ContextLease> pending = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    /** Persistence gateway for results. */
    private final JpaEventStore store;
    /** Whether the recorder started successfully. */
    private boolean started = false;
    /** Whether the recorder has been stopped. */
    private boolean stopped = false;
    /** Executor used for maintenance tasks. */
    private ScheduledExecutorService executor;
    /** Drains the queue and persists events. */
    private EventWriterThread writer;

    /**
     * Log message texts set by the static initializer: store uses index 2, findUsage 0,
     * findTopValues 1, and start uses 3 as the thread naming pattern.
     */
    private static final String[] messages;
    static {
        // Decode the log message texts.
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int segmentLength = 21;
        int offset = -1;
        int key = 19;
        boolean lastBlock = false;
        while (true) {
            ++offset;
            char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: {
                        mask = 61;
                        break;
                    }
                    case 1: {
                        mask = 125;
                        break;
                    }
                    case 2: {
                        mask = 114;
                        break;
                    }
                    case 3: {
                        mask = 44;
                        break;
                    }
                    case 4: {
                        mask = 87;
                        break;
                    }
                    case 5: {
                        mask = 29;
                        break;
                    }
                    default: {
                        mask = 64;
                    }
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                ++index;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += segmentLength) < dataLength) {
                segmentLength = data.charAt(offset);
            } else if (lastBlock) {
                break;
            } else {
                data = "";
                dataLength = "".length();
                segmentLength = 50;
                offset = -1;
                key = 111;
                lastBlock = true;
            }
        }
        messages = decoded;
    }

    /**
     * All three collaborators are required. The constructor only keeps references and starts
     * nothing, so events stored before start wait in the queue.
     */
    public LoginEventRecorder(ZoneClock timeSource, ByteSink random, JpaEventStore store) {
        this.timeSource = Objects.requireNonNull(timeSource);
        this.random = Objects.requireNonNull(random);
        this.store = Objects.requireNonNull(store);
    }

    /**
     * Maps an event type to the persisted event type.
     *
     * @param eventType our event type value.
     * @return the persisted event type.
     */
    static Event.Type toEventType(EventType eventType) {
        // The switch covers all five EventType constants, mapping each to the persisted type of
        // the same name; a null eventType throws NullPointerException.
        return switch (eventType) {
            case EventType.ATTEMPT -> Event.Type.ATTEMPT;
            case EventType.LOGIN -> Event.Type.LOGIN;
            case EventType.PASSTHROUGH -> Event.Type.PASSTHROUGH;
            case EventType.FAILED -> Event.Type.FAILED;
            case EventType.IP_ADDRESS_BLOCK -> Event.Type.IP_ADDRESS_BLOCK;
        };
    }

    @Override
    public void store(final ServiceContext context) {
        Objects.requireNonNull(context);
        Instant now = timeSource.now();
        // The time is read here, on the caller's thread, and carried in the queued holder together
        // with the context.
        ContextLease holder = new ContextLease(context, now);
        // offer never blocks: once 4096 entries are pending, the event is dropped and only logged
        // at debug level, so callers never wait on persistence.
        boolean queued = pending.offer(holder);
        if (!queued) {
            log.debug(messages[2], holder);
        }
    }

    @Override
    public List<WindowUsage> findUsage(List<TimeWindow> windows) {
        Objects.requireNonNull(windows);
        // The same store instance is also handed to the purge task and the writer thread;
        // try-with-resources closes it when this query ends.
        try (JpaEventStore store = this.store) {
            store.bindEntityManager();
            return windows.stream().map(w -> {
                // Collectors.toMap throws IllegalStateException if the store reports a type twice,
                // and that exception lands in the catch below.
                var counts = store.findCountsByType(w.start(), w.end()).stream()
                        .collect(Collectors.toMap(EventRecord::type, EventRecord::count));
                // Types missing from a window count as zero: a window holding only 3 LOGIN rows
                // yields attempts 0, logins 3 and zero for the rest.
                long attempts = counts.getOrDefault(Event.Type.ATTEMPT, 0L);
                long logins = counts.getOrDefault(Event.Type.LOGIN, 0L);
                long passthroughs = counts.getOrDefault(Event.Type.PASSTHROUGH, 0L);
                long failures = counts.getOrDefault(Event.Type.FAILED, 0L);
                long blocks = counts.getOrDefault(Event.Type.IP_ADDRESS_BLOCK, 0L);
                return new WindowUsage(w, attempts, logins, passthroughs, failures, blocks);
            }).toList();
        } catch (Exception e) {
            // A failure in any one window discards the results for all windows; the warning is
            // logged and control falls through to the empty list.
            log.warn(messages[0], e);
        }
        return List.of();
    }

    @Override
    public List<Quota> findTopValues(TimeWindow window, EventType eventType, int limit) {
        Objects.requireNonNull(window);
        Objects.requireNonNull(eventType);
        try (JpaEventStore store = this.store) {
            store.bindEntityManager();
            Event.Type type = toEventType(eventType);
            // Each NamedCount becomes a Quota holding its label and count, in the order the store
            // returned them; limit is passed to the store unchanged.
            return store.findEvents(type, window.start(), window.end(), limit).stream()
                    .map(r -> new Quota(r.label(), r.count())).toList();
        } catch (Exception e) {
            log.warn(messages[1], e);
        }
        return List.of();
    }

    public synchronized void start() {
        // A second call is ignored, and so is any call after stop, so a stopped recorder cannot be
        // restarted.
        if (started || stopped) return;
        // The executor's threads are daemons, so a pending purge does not keep the JVM alive.
        executor = new ScheduledThreadPoolExecutor(0,
                new BasicThreadFactory.Builder().namingPattern(messages[3]).daemon(true).build());
        EventPurgeTask purgeTask = new EventPurgeTask(timeSource, store);
        // Schedule the first purge immediately with an hourly interval.
        executor.scheduleAtFixedRate(purgeTask, 0, PURGE_INTERVAL.toMinutes(), TimeUnit.MINUTES);
        writer = new EventWriterThread(store, random, pending);
        writer.setDaemon(true);
        writer.start();
        // started is set only after both the purge schedule and the writer are running, which lets
        // stop act.
        started = true;
    }

    public synchronized void stop() {
        if (!started || stopped) return;
        // shutdownNow cancels future purges and interrupts a purge that is running; the writer is
        // then interrupted so it stops draining the queue.
        executor.shutdownNow();
        writer.interrupt();
        stopped = true;
    }

}
