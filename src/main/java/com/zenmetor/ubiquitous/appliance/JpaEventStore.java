/*
 * Persists and queries Event data through JPA, giving each thread its own EntityManager. A thread
 * calls bindEntityManager first, then any number of operations, then close. Every operation
 * fetches the thread's manager through currentEntityManager, which throws IllegalStateException
 * when none is bound. save, update, remove and deleteOlderThan each run in their own transaction,
 * rolling back on failure and rethrowing. The query methods unwrap the Hibernate Session, pass
 * time bounds as epoch milliseconds and map result rows to small value types.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.d.Event;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.hibernate.Session;

public class JpaEventStore implements EventRepository, AutoCloseable {
    /**
     * Creates one EntityManager per bindEntityManager call; the constructor rejects null with a
     * NullPointerException.
     */
    protected final EntityManagerFactory entityManagerFactory;
    /**
     * The manager bound to the calling thread, absent until bindEntityManager and again after
     * close.
     */
    private final ThreadLocal<EntityManager> entityManagers;
    /**
     * Exception messages, query texts and parameter names, filled once by the static block and
     * read by fixed index in the methods below.
     */
    private static final String[] STRINGS;

    static {
        // Each packed string holds length-prefixed segments, XOR-encoded with a per-string key
        final String[] strings = new String[13];
        final String[] packed = {"", ""};
        final int[] firstLengths = {5, 7};
        final int[] keys = {109, 24};
        final int[] mask = {12, 104, 100, 103, 31, 87, 122};
        int count = 0;
        for (int part = 0; part < packed.length; part++) {
            final String source = packed[part];
            int length = firstLengths[part];
            int offset = 0;
            while (true) {
                final char[] chars = source.substring(offset, offset + length).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // The mask index wraps with i % 7, so the same seven mask values repeat along
                    // every segment.
                    chars[i] = (char) (chars[i] ^ (keys[part] ^ mask[i % 7]));
                }
                strings[count++] = new String(chars).intern();
                offset += length;
                if (offset >= source.length()) {
                    break;
                }
                // After the first segment, each segment is preceded by one char holding its own
                // length.
                length = source.charAt(offset);
                offset++;
            }
        }
        STRINGS = strings;
    }

    public JpaEventStore(final EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = Objects.requireNonNull(entityManagerFactory);
        this.entityManagers = new ThreadLocal<>();
    }

    /**
     * Must run on a thread before any other operation; a second call before close throws instead
     * of replacing the open manager.
     */
    public void bindEntityManager() {
        final EntityManager entityManager = entityManagers.get();
        if (!(entityManager == null)) {
            throw new IllegalStateException(STRINGS[7]);
        } else {
            entityManagers.set(entityManagerFactory.createEntityManager());
        }
    }

    @Override
    public void close() {
        final EntityManager entityManager = entityManagers.get();
        if (!(entityManager != null)) {
            throw new IllegalStateException(STRINGS[3]);
        }
        entityManager.close();
        // remove() clears the thread's entry entirely, so the next currentEntityManager call on
        // this thread fails until it binds again.
        entityManagers.remove();
    }

    public EntityManager currentEntityManager() {
        final EntityManager entityManager = entityManagers.get();
        if (!(entityManager != null)) {
            throw new IllegalStateException(STRINGS[12]);
        }
        return entityManager;
    }

    @Override
    public void save(final Object value) {
        final EntityManager entityManager = currentEntityManager();
        final EntityTransaction transaction = entityManager.getTransaction();
        transaction.begin();
        try {
            if (entityManager.contains(value)) {
                entityManager.merge(value);
            } else {
                entityManager.persist(value);
            }
            transaction.commit();
        } catch (final Exception exception) {
            // A failed commit can already have ended the transaction, and rollback on an inactive
            // transaction throws, which would hide the original exception.
            if (transaction.isActive()) {
                transaction.rollback();
            }
            throw exception;
        }
    }

    @Override
    public void update(final Object value) {
        final EntityManager entityManager = currentEntityManager();
        final EntityTransaction transaction = entityManager.getTransaction();
        transaction.begin();
        try {
            // merge accepts new or detached values; JPA makes a managed copy, and the passed
            // object itself is not attached.
            entityManager.merge(value);
            transaction.commit();
        } catch (final Exception exception) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            throw exception;
        }
    }

    @Override
    public void remove(final Object value) {
        final EntityManager entityManager = currentEntityManager();
        final EntityTransaction transaction = entityManager.getTransaction();
        transaction.begin();
        try {
            if (entityManager.contains(value)) {
                entityManager.remove(value);
            } else {
                // JPA remove only accepts managed instances, so a detached value is first merged
                // and the managed copy is removed.
                entityManager.remove(entityManager.merge(value));
            }
            transaction.commit();
        } catch (final Exception exception) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            throw exception;
        }
    }

    @Override
    public void flush() {
        final EntityManager entityManager = currentEntityManager();
        // Starts no transaction, unlike the write methods.
        entityManager.flush();
    }

    @Override
    public List<EventRecord> findCountsByType(final Instant from, final Instant to) {
        // Row element 0 is cast to Event.Type and element 1 to Long, so the query's select list
        // must keep that order and those types. An instant one second after the epoch is bound as
        // 1000.
        final Session session = (Session) currentEntityManager().getDelegate();
        return session.createSelectionQuery(STRINGS[10], Object[].class)
                .setParameter(STRINGS[11], from.toEpochMilli())
                .setParameter(STRINGS[0], to.toEpochMilli())
                .getResultList()
                .stream()
                .map(row -> new EventRecord((Event.Type) row[0], (Long) row[1]))
                .toList();
    }

    @Override
    public List<NamedCount> findEvents(final Event.Type type, final Instant from, final Instant to, final int limit) {
        final Session session = (Session) currentEntityManager().getDelegate();
        // setMaxResults caps the result at limit rows, so the query's own ordering decides which
        // rows are kept.
        return session.createSelectionQuery(STRINGS[2], Object[].class)
                .setParameter(STRINGS[4], from.toEpochMilli())
                .setParameter(STRINGS[8], to.toEpochMilli())
                .setParameter(STRINGS[1], type)
                .setMaxResults(limit)
                .getResultList()
                .stream()
                .map(row -> new NamedCount((String) row[0], (Long) row[1]))
                .toList();
    }

    @Override
    public Optional<Event> findById(final int id) {
        final Session session = (Session) currentEntityManager().getDelegate();
        // A missing id gives an empty list, which becomes Optional.empty; otherwise only the first
        // row is returned.
        final List<Event> results = session.createQuery(STRINGS[5], Event.class)
                .setParameter(STRINGS[9], id)
                .getResultList();
        return Optional.ofNullable(results.isEmpty() ? null : results.getFirst());
    }

    @Override
    public void deleteOlderThan(final Instant threshold) {
        final EntityManager entityManager = currentEntityManager();
        final EntityTransaction transaction = entityManager.getTransaction();
        transaction.begin();
        try {
            entityManager
                    .createQuery(STRINGS[6])
                    .setParameter(
                            STRINGS[0],
                            threshold.toEpochMilli())
                    .executeUpdate();
            transaction.commit();
        } catch (final Exception exception) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            throw exception;
        }
    }

}
