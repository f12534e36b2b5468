package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.event.Event;

public record EventRecord(Event.Type type, Long count) {

}
