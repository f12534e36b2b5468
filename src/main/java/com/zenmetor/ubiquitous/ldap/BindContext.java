package com.zenmetor.ubiquitous.ldap;

/**
 * Bind state of one client connection: whether its primary bind has succeeded, and a label for the current bind.
 */
final class BindContext {

    private final long connectionId;
    private int binds;

    /** True once a primary bind has succeeded on this connection. */
    volatile boolean primary;

    /** Connection and bind number, for the log. */
    volatile String label;

    BindContext(long connectionId) {
        this.connectionId = connectionId;
        this.label = connectionId + "#0";
    }

    /**
     * Starts a bind on this connection.
     */
    synchronized void begin() {
        binds++;
        label = connectionId + "#" + binds;
    }

    /**
     * Records that the primary bind succeeded.
     */
    void commit() {
        primary = true;
    }

}
