/*
 * Pairs a ServiceContext with an instant; the compact constructor rejects a null for either with
 * NullPointerException.
 */
package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;
import java.util.Objects;

record ContextLease( ServiceContext context, Instant time ) {

    public ContextLease {
        Objects.requireNonNull( context );
        Objects.requireNonNull( time );
    }

}
