/*
 * Declares storing a ServiceContext, top values per TimeWindow and EventType, and usage per
 * window.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.List;

public interface EventQuery {
    void store(ServiceContext event);

    List<Quota> findTopValues(TimeWindow window, EventType type, int limit);

    List<WindowUsage> findUsage(List<TimeWindow> windows);
}
