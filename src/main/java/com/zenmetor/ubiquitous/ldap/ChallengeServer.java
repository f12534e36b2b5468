/*
 * Runs an LDAPS listener whose TLS identity is the certificate chain and private key from the LDAP
 * TLS server section of the settings. start reads the current settings and listens if that section
 * exists. As a SettingsListener, onChange compares each new section with the certificates and key
 * the running listener was built from, and when they differ it shuts the old listener down and
 * builds a new one. The three mutable fields are written only by listen and onChange, both reached
 * through synchronized methods, so start and onChange cannot interleave.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.appliance.ServiceFactory;
import com.zenmetor.ubiquitous.appliance.SettingsListener;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.auth.AuthenticatorProvider;
import com.zenmetor.ubiquitous.certificate.KeyDecoder;
import com.zenmetor.ubiquitous.config.LdapConfig;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.ServerConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAPS listener in front of {@link LdapRequestHandler}, serving the LDAP certificate of the settings; it listens
 * again with the new certificate when the certificate or key changes, and stops when they are removed.
 */
public final class ChallengeServer implements SettingsListener {

    private static final Logger LOG = LoggerFactory.getLogger(ChallengeServer.class);

    private final InetSocketAddress address;
    private final ServiceFactory backend;
    private final SettingsStore settingsStore;
    private final AuthenticatorProvider authenticatorProvider;

    /**
     * Certificates and key of the running listener; all three are set together, and only after the
     * listener has started, so they are null whenever nothing listens.
     */
    private List<X509Certificate> certificates;
    private Secret key;
    private LDAPListener listener;

    public ChallengeServer(InetSocketAddress listenAddress, ServiceFactory backend, SettingsStore settingsStore, AuthenticatorProvider authenticatorProvider) {
        this.address = listenAddress;
        this.backend = backend;
        this.settingsStore = settingsStore;
        this.authenticatorProvider = authenticatorProvider;
    }

    public synchronized void start() throws GeneralSecurityException, IOException {
        ServerConfig server = findServer(settingsStore.getSettings());
        // No server section yet: start returns without error and leaves the fields null, so a
        // later onChange that carries one starts the listener.
        if (server == null) {
            LOG.warn("No LDAP certificate in the settings; the LDAPS server waits for one");
            return;
        }
        listen(server);
    }

    @Override
    public synchronized void onChange(UbiquitousConfig configuration) {
        ServerConfig server = findServer(configuration);
        // Skips the restart when nothing relevant changed: with no section, only if nothing
        // listens; with one, only if both the certificate list and the key equal those in use.
        // Example: an unrelated setting changes → return; the key is removed while listening →
        // falls through, stops, and returns at the null check below.
        if (server == null ? certificates == null : server.getCertificates().equals(certificates) && server.getKey().equals(key)) {
            return;
        }
        if (listener != null) {
            LOG.info("Stopping LDAPS server");
            // shutDown(true) also closes the open client connections, so those clients must
            // reconnect and meet the new certificate.
            listener.shutDown(true);
            listener = null;
        }
        // Cleared before listening so that, if listen fails, the state says nothing listens; the
        // next change then compares against null and retries.
        certificates = null;
        key = null;
        if (server == null) {
            return;
        }
        try {
            listen(server);
        } catch (GeneralSecurityException | IOException e) {
            // onChange declares no checked exceptions, so a bad key or a taken port is wrapped; by
            // this point the old listener has already been stopped.
            throw new RuntimeException("Cannot start the LDAPS server with the new certificate", e);
        }
    }

    private static ServerConfig findServer(UbiquitousConfig configuration) {
        // Yields null when the settings have no LDAP section, no TLS part or no server in it;
        // Optional.map turns a null getTls or getServer result into empty.
        return configuration.getSettings().getLdap().map(LdapConfig::getTls).map(tls -> tls.getServer()).orElse(null);
    }

    private void listen(ServerConfig server) throws GeneralSecurityException, IOException {
        // In-memory key store holding a single entry under the alias ldap with an empty password;
        // load(null, null) creates it empty instead of reading a file.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry("ldap", new KeyDecoder().decode(server.getKey().getBytes()), new char[0], server.getCertificates().toArray(new Certificate[0]));
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, new char[0]);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the JDK fall back to its defaults.
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        // Each listen builds a fresh request handler from the same backend, store and provider.
        LDAPListenerConfig config = new LDAPListenerConfig(address.getPort(), new LdapRequestHandler(backend, settingsStore, authenticatorProvider));
        config.setListenAddress(address.getAddress());
        config.setServerSocketFactory(sslContext.getServerSocketFactory());
        LDAPListener ldapListener = new LDAPListener(config);
        LOG.info("Starting LDAPS server on {}:{}", address.getAddress().getHostAddress(), address.getPort());
        ldapListener.startListening();
        listener = ldapListener;
        certificates = server.getCertificates();
        key = server.getKey();
    }

}
