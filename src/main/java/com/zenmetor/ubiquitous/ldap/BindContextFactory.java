package com.zenmetor.ubiquitous.ldap;

import com.unboundid.ldap.listener.LDAPListenerClientConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the {@link BindContext} of a client connection; it lives until the connection closes.
 */
final class BindContextFactory {

    private static final Map<Long, BindContext> contexts = new ConcurrentHashMap<>();

    private BindContextFactory() {
    }

    static BindContext create(LDAPListenerClientConnection connection) {
        return contexts.computeIfAbsent(connection.getConnectionID(), BindContext::new);
    }

    static void remove(LDAPListenerClientConnection connection) {
        contexts.remove(connection.getConnectionID());
    }

}
