package com.zenmetor.ubiquitous.appliance;

import java.util.List;

public interface EventQuery {
    void store(ServiceContext state);

    List<Quota> findSlices(TimeWindow window, EventType type, int limit);

    List<WindowUsage> findMatches(List<TimeWindow> windows);
}
