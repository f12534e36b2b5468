/*
 * Holds a list of instants per string key; the no-argument constructor starts with an empty,
 * mutable HashMap.
 */
package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

record AttemptHistory( Map<String, LinkedList<Instant>> histories) {

    public AttemptHistory() {
        this( new HashMap<>() );
    }

}
