package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

public record Quota(
    String key,
    long limit
) {

    public Quota {
        Objects.requireNonNull( key );
    }

}
