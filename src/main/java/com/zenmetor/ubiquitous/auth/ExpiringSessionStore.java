/*
 * Keeps authentication records in memory by authentication id and drops each entry sixty minutes
 * after it was put. The map is wrapped as synchronized so put, get and remove can be called from
 * several threads.
 */
package com.zenmetor.ubiquitous.auth;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections4.map.PassiveExpiringMap;

public class ExpiringSessionStore implements RecordStore {

    private static final Duration timeout = Duration.ofMinutes(60);
    private final Map<String,AuthRecord> sessions;

    public ExpiringSessionStore() {
        // PassiveExpiringMap takes the time to live in milliseconds, here 3,600,000; expired
        // entries are purged when the map is next accessed, so get then returns null.
        sessions = Collections.synchronizedMap(new PassiveExpiringMap<>(timeout.toMillis()));
    }

    @Override
    public void put(String authenticationId, AuthRecord record) {
        sessions.put(authenticationId, record);
    }

    @Override
    public AuthRecord get(String authenticationId) {
        return sessions.get(authenticationId);
    }

    @Override
    public AuthRecord remove(String authenticationId) {
        return sessions.remove(authenticationId);
    }

}
