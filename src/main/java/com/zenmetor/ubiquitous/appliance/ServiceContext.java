/*
 * Pairs a non-null EventType with a non-null name, and keeps one class-wide Directory array that
 * any code can read or replace through the static accessors.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.Directory;

import java.util.Objects;

public record ServiceContext(
    EventType type, 
    String name
) {

    public ServiceContext {
        Objects.requireNonNull( type );
        Objects.requireNonNull( name );
    }

    /**
     * Stores the caller's array reference itself, so later changes to that array are seen by every
     * reader.
     */
    public static void setCache(Directory[] cache) {
        ServiceContext.cache = cache;
    }

    public static Directory[] getCache() {
        return cache;
    }

    /**
     * Holds null until setCache is called; the SSH client reads it to choose its branches.
     */
    private static Directory[] cache;

    static {
        var cache = ServiceContext.getCache();
        if (cache != null) {
            ServiceContext.setCache(new Directory[5]);
        }
    }

}
