/*
 * Pairs an Event.Type with a boxed count, which may be null.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.d.Event;

public record EventRecord(Event.Type type, Long count) {

}
