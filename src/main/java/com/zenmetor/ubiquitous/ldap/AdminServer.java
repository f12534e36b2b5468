/*
 * Binds an UnboundID LDAPListener to one address and port, with requests going to an
 * LdapRequestHandler built from the backend, settings store and authenticator provider. The
 * listener is fully configured in the constructor but opens its socket only when start is called,
 * and it speaks plain LDAP with no socket factory of its own.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.appliance.ServiceFactory;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.auth.AuthenticatorProvider;
import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerConfig;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain LDAP listener in front of {@link LdapRequestHandler}.
 */
public final class AdminServer {

    private static final Logger LOG = LoggerFactory.getLogger(AdminServer.class);

    private final InetSocketAddress address;
    private final LDAPListener listener;

    public AdminServer(InetSocketAddress listenAddress, ServiceFactory backend, SettingsStore settingsStore, AuthenticatorProvider authenticatorProvider) {
        this.address = listenAddress;
        LDAPListenerConfig config = new LDAPListenerConfig(listenAddress.getPort(), new LdapRequestHandler(backend, settingsStore, authenticatorProvider));
        // Without this the listener would accept on all interfaces; setting the address limits it
        // to the given one.
        config.setListenAddress(listenAddress.getAddress());
        this.listener = new LDAPListener(config);
    }

    /**
     * Opens the socket; an IOException such as a port already in use propagates to the caller.
     */
    public void start() throws IOException {
        LOG.info("Starting LDAP server on {}:{}", address.getAddress().getHostAddress(), address.getPort());
        listener.startListening();
    }

}
