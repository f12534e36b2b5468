package com.zenmetor.ubiquitous.ldap;

import com.unboundid.ldap.listener.LDAPListenerClientConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the {@link BindContext} of a client connection; it lives until the connection closes.
 */
final class BindContextFactory {

    // Keyed by the connection itself: connection ids restart from 0 in each listener.
    private static final Map<LDAPListenerClientConnection, BindContext> contexts = new ConcurrentHashMap<>();

    private BindContextFactory() {
    }

    static BindContext create(LDAPListenerClientConnection connection) {
        return contexts.computeIfAbsent(connection, c -> new BindContext(c.getConnectionID()));
    }

    static void remove(LDAPListenerClientConnection connection) {
        contexts.remove(connection);
    }

}
