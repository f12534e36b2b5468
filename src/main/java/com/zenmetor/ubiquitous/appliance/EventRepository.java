package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.d.Event;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Persistence contract for event records and queries.
 */
public interface EventRepository {
    /**
     * Save an event record.
     * @param entity the event to save.
     */
    void save(final Object entity);

    /**
     * Update the persisted event record.
     * @param entity the event to update.
     */
    void update(final Object entity);

    /**
     * Remove the event record.
     * @param entity the event to remove.
     */
    void remove(final Object entity);

    /**
     * Execute a flush operation.
     */
    void flush();

    /**
     * List the number of events indexed by their event type.
     *
     * @param start the event start date.
     * @param end the event end date.
     * @return the list of type counts.
     */
    List<EventRecord> findCountsByType(final Instant start, final Instant end);

    /**
     * Find a list of events given a time window.
     *
     * @param type the event type.
     * @param start the event start date.
     * @param end the event end date.
     * @param limit return only this specified number of records.
     * @return the list of events.
     */
    List<NamedCount> findEvents(Event.Type type, final Instant start, final Instant end, final int limit);

    /**
     * Find an event by its unique identifier.
     *
     * @param id the event identifier.
     * @return the event as an {@link Optional}.
     */
    Optional<Event> findById(final int id);

    /**
     * Remove events older than the cutoff.
     * @param cutoff the date to remove older events before.
     */
    void deleteOlderThan(final Instant cutoff);
}
