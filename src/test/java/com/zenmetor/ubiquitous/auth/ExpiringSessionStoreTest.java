package com.zenmetor.ubiquitous.auth;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ExpiringSessionStoreTest {

    @Test
    void eachStoreKeepsItsOwnRecords() {
        ExpiringSessionStore first = new ExpiringSessionStore();
        ChallengeState record = new ChallengeState("00ff");
        first.put(record.getKey(), record);

        ExpiringSessionStore second = new ExpiringSessionStore();
        assertNull(second.get("00ff"));
        assertSame(record, first.get("00ff"));

        assertSame(record, first.remove("00ff"));
        assertNull(first.get("00ff"));
    }

}
