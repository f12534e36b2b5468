/*
 * Deletes event rows older than the retention period each time it runs, as the periodic
 * maintenance job that LoginEventRecorder.start schedules. The cutoff is the clock's current
 * instant minus LoginEventRecorder.RETENTION. The shared JpaEventStore binds an entity manager,
 * deletes through deleteOlderThan, and is closed by try-with-resources afterward. All logging goes
 * through the recorder's logger using the messages texts, and failures are logged rather than
 * thrown.
 */
package com.zenmetor.ubiquitous.appliance;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.time.Instant;

/**
 * Maintenance task that prunes old event rows.
 */
class EventPurgeTask implements Runnable {
    /** Time source used to compute the retention cutoff. */
    private final ZoneClock clock;
    /** Persistence gateway used to delete old rows. */
    private final JpaEventStore store;

    /**
     * Log message texts filled once by the static initializer; run uses entries 0 to 3.
     */
    private static final String[] messages;
    static {
        // Decode the log message texts.
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int segmentLength = 30;
        int offset = -1;
        int key = 26;
        boolean lastBlock = false;
        while (true) {
            ++offset;
            char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: {
                        mask = 112;
                        break;
                    }
                    case 1: {
                        mask = 126;
                        break;
                    }
                    case 2: {
                        mask = 90;
                        break;
                    }
                    case 3: {
                        mask = 71;
                        break;
                    }
                    case 4: {
                        mask = 103;
                        break;
                    }
                    case 5: {
                        mask = 111;
                        break;
                    }
                    default: {
                        mask = 72;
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
                segmentLength = 20;
                offset = -1;
                key = 5;
                lastBlock = true;
            }
        }
        messages = decoded;
    }

    EventPurgeTask(ZoneClock clock, JpaEventStore store) {
        this.clock = clock;
        this.store = store;
    }

    @Override
    public void run() {
        LoginEventRecorder.log.debug(messages[3]);
        // With a RETENTION of 32 days, a run at noon on day 40 removes rows stamped before noon on
        // day 8.
        Instant cutoff = clock.now().minus(LoginEventRecorder.RETENTION);
        // Assigning the field to a resource variable makes try-with-resources close the store
        // after every run, whether the delete succeeds or fails.
        try (JpaEventStore store = this.store) {
            store.bindEntityManager();
            LoginEventRecorder.log.trace(messages[0], cutoff);
            try {
                store.deleteOlderThan(cutoff);
            } finally {
                // ensure any open tx is rolled back
                EntityManager entityManager = store.currentEntityManager();
                // A transaction still active after deleteOlderThan returns or throws is rolled
                // back before the store is closed. The null and isOpen checks stop this cleanup
                // from throwing when there is no usable entity manager.
                if (null != entityManager && entityManager.isOpen()) {
                    EntityTransaction tx = entityManager.getTransaction();
                    if (tx.isActive()) tx.rollback();
                }
            }
            LoginEventRecorder.log.trace(messages[2]);
        } catch (Exception e) {
            // Catching here keeps the exception from reaching the scheduled executor, which would
            // suppress every later run of a fixed-rate task that throws.
            LoginEventRecorder.log.error(messages[1], e);
        }
    }
}
