package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

public record WindowUsage(
    TimeWindow window,
    long requests,
    long successes,
    long failures,
    long bytesSent,
    long bytesReceived
) {

    public WindowUsage {
        Objects.requireNonNull( window );
    }

}
