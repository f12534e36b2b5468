/*
 * Runs an embedded Jetty server for the appliance over HTTP or HTTPS, serving static content
 * through a default servlet and a RESTEasy API application through a dispatcher servlet. The
 * constructor collects the appliance's services into a map keyed by interface. start builds the
 * connector for the chosen scheme, wires in the servlets and a ContextObjectFilter that passes
 * that map to RESTEasy, then starts Jetty. For HTTPS the key store comes from the appliance's
 * certificate chain, and the server registers as a listener so onCertificateChange can reload TLS
 * in place. start and stop must alternate, and both are synchronized.
 */
package com.zenmetor.ubiquitous.dto;

import com.zenmetor.ubiquitous.a.c.ApiApplication;
import com.zenmetor.ubiquitous.a.c.RandomSecretsService;
import com.zenmetor.ubiquitous.a.c.SecretsService;
import com.zenmetor.ubiquitous.appliance.Appliance;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.CertificateChain;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.ContextFactory;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.FilterConsumer;
import com.zenmetor.ubiquitous.appliance.RadiusClientProvider;
import com.zenmetor.ubiquitous.appliance.RateLimitStore;
import com.zenmetor.ubiquitous.appliance.ServiceFactory;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.StatusListener;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.dispatch.EndpointHandler;

import jakarta.servlet.DispatcherType;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

public final class JettyWebServer implements StatusListener {
    private final Appliance appliance;
    /**
     * Services keyed by the interface class each one implements; the map is filled once in the
     * constructor and handed to a new filter on every start.
     */
    private final Map<Class<?>, Object> contextObjects;
    /**
     * A new Server is created on every start.
     */
    private Server server;
    private boolean started = false;
    /**
     * Saved by start so that stop knows whether a certificate listener was registered.
     */
    private Scheme scheme;
    /**
     * Set only for HTTPS, and before the listener is registered, so onCertificateChange always has
     * a factory to reload.
     */
    private SslContextFactory sslContextFactory;
    /**
     * Filled once by the static block below; the rest of the class refers to entries only by
     * index.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the class's encoded string table.
        String[] decoded = new String[17];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Each chunk's length is taken from the character right after the previous chunk; only the
        // first length is set directly.
        int chunkLength = ',';
        int position = -1;
        // Every character is XORed with this block key combined with a mask that cycles through
        // seven values according to the character's index.
        int key = 66;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 50;
                        break;
                    case 4:
                        mask = 81;
                        break;
                    case 5:
                        mask = 99;
                        break;
                    default:
                        mask = 109;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // intern() makes equal entries share one String instance.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // If this block still has data, the next character gives the length of the next chunk.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // Two blocks are processed: when the first runs out, the second block's data, first
            // chunk length and key are loaded, and lastBlock ends the loop once that block is
            // done.
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '&';
            position = -1;
            key = 68;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

    public JettyWebServer(Appliance appliance, SettingsStore settingsStore, ZoneClock zoneClock, FilterConsumer filterConsumer, ByteSink byteSink, EventQuery eventQuery, ClientFactory clientFactory, ServiceFactory serviceFactory, RadiusClientProvider radiusClientFactory, ContextFactory contextFactory, EndpointHandler endpointHandler, RateLimitStore rateLimitStore) {
        this.appliance = appliance;

        // SecretsService is the only entry built here instead of passed in, and it takes its
        // randomness from the same ByteSink; a second put for one class would replace the first.
        contextObjects = new HashMap<>();
        contextObjects.put(Appliance.class, appliance);
        contextObjects.put(SettingsStore.class, settingsStore);
        contextObjects.put(FilterConsumer.class, filterConsumer);
        contextObjects.put(ZoneClock.class, zoneClock);
        contextObjects.put(ByteSink.class, byteSink);
        contextObjects.put(EventQuery.class, eventQuery);
        contextObjects.put(ClientFactory.class, clientFactory);
        contextObjects.put(ServiceFactory.class, serviceFactory);
        contextObjects.put(RadiusClientProvider.class, radiusClientFactory);
        contextObjects.put(ContextFactory.class, contextFactory);
        contextObjects.put(EndpointHandler.class, endpointHandler);
        contextObjects.put(SecretsService.class, new RandomSecretsService(byteSink));
        contextObjects.put(RateLimitStore.class, rateLimitStore);
    }

    /**
     * Builds an in-memory key store that holds the chain's private key and certificates and
     * installs it as both the key store and the trust store, with empty passwords; any checked
     * failure is rethrown unchecked.
     */
    private static void configureKeyStore(SslContextFactory sslContextFactory, CertificateChain certificateChain) {
        try {
            KeyStore keyStore = KeyStore.getInstance(STRINGS[5]);

            // load(null) initialises an empty store; KeyStore refuses setKeyEntry on a store that
            // was never loaded.
            keyStore.load(null);

            keyStore.setKeyEntry(STRINGS[1], certificateChain.getPrivateKey(), new char[0], certificateChain.getCertificates().toArray(new Certificate[0]));

            sslContextFactory.setKeyStore(keyStore);
            sslContextFactory.setKeyStorePassword("");
            sslContextFactory.setTrustStore(keyStore);
            sslContextFactory.setTrustStorePassword("");
            // The certificate alias tells Jetty which key store entry to present, so it must name
            // an alias stored above.
            sslContextFactory.setCertAlias(STRINGS[8]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Because a fresh Server is built on every call, a stopped instance can be started again, even
     * with a different scheme or port.
     */
    public synchronized void start(Scheme scheme, int port) throws Exception {
        Objects.requireNonNull(scheme);

        // A second start without a stop in between is refused, and the running server is left
        // alone.
        if (started) {
            throw new IllegalStateException(STRINGS[15]);
        }

        server = new Server();

        this.scheme = scheme;

        switch (scheme) {
            case HTTP:
                ServerConnector connector = new ServerConnector(server);

                connector.setHost(STRINGS[13]);
                connector.setPort(port);

                server.addConnector(connector);
                break;

            case HTTPS:
                sslContextFactory = new SslContextFactory.Server();

                // HTTPS cannot start without a certificate chain; this throws before any connector
                // is added or Jetty starts, so started stays false.
                CertificateChain certificateChain = appliance.getCertificateChain().orElseThrow(() -> new IllegalStateException(STRINGS[14]));

                configureKeyStore(sslContextFactory, certificateChain);

                HttpConfiguration httpConfiguration = new HttpConfiguration();
                httpConfiguration.setSecureScheme(HttpScheme.HTTPS.asString());

                SecureRequestCustomizer customizer = new SecureRequestCustomizer();
                // SNI is neither required nor compared with the host, so a client that connects by
                // IP address or under any host name still gets the single certificate.
                customizer.setSniRequired(false);
                customizer.setSniHostCheck(false);

                httpConfiguration.addCustomizer(customizer);

                HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration);
                HTTP2ServerConnectionFactory http2ConnectionFactory = new HTTP2ServerConnectionFactory(httpConfiguration);
                ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
                // The SSL factory passes decrypted traffic to ALPN, which picks HTTP/2 or HTTP/1.1
                // and falls back to HTTP/1.1 when the client negotiates nothing.
                alpn.setDefaultProtocol(httpConnectionFactory.getProtocol());
                SslConnectionFactory sslConnectionFactory = new SslConnectionFactory((SslContextFactory.Server) sslContextFactory, alpn.getProtocol());

                // Connection factories are listed in the order bytes pass through them: TLS, then
                // ALPN, then the negotiated protocol.
                connector = new ServerConnector(server, sslConnectionFactory, alpn, http2ConnectionFactory, httpConnectionFactory);

                connector.setHost(STRINGS[3]);
                connector.setPort(port);

                server.addConnector(connector);

                appliance.addListener(this);
                break;
        }

        ServletContextHandler servletContextHandler = new ServletContextHandler();

        // An empty context path mounts the handler at the server root.
        servletContextHandler.setContextPath("");

        ServletHolder servletHolder = servletContextHandler.addServlet(DefaultServlet.class, "");

        // The resource is resolved on the class path; requireNonNull makes start fail at once if
        // that resource is not packaged.
        servletHolder.setInitParameter(STRINGS[11], Objects.requireNonNull(JettyWebServer.class.getClassLoader().getResource(STRINGS[10])).toExternalForm());

        servletContextHandler.setInitParameter(STRINGS[0], STRINGS[9]);

        ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
        errorHandler.addErrorPage(404, "");

        servletContextHandler.setErrorHandler(errorHandler);

        // The dispatcher instance is created here instead of by Jetty from a class name, so the
        // filter can reach this exact instance's RESTEasy dispatcher.
        HttpServletDispatcher httpServletDispatcher = new HttpServletDispatcher();

        ServletHolder dispatcherServletHolder = new ServletHolder(httpServletDispatcher);
        dispatcherServletHolder.setInitParameter(STRINGS[6], STRINGS[16]);
        // Names the RESTEasy application class, so the servlet loads ApiApplication's resources
        // when it initialises.
        dispatcherServletHolder.setInitParameter(STRINGS[12], ApiApplication.class.getName());

        // The filter runs on both normal and error dispatches, so the context objects are also
        // present when an error goes through RESTEasy.
        servletContextHandler.addFilter(new FilterHolder(new ContextObjectFilter(httpServletDispatcher, contextObjects)), STRINGS[4], EnumSet.of(DispatcherType.REQUEST, DispatcherType.ERROR));
        servletContextHandler.addServlet(dispatcherServletHolder, STRINGS[7]);

        server.setHandler(servletContextHandler);

        server.start();

        // Set only after Jetty has started; if server.start throws, started stays false and a
        // later start builds a new Server.
        started = true;
    }

    /**
     * Jetty failures are rethrown unchecked before started is cleared, so the instance still
     * reports itself as started.
     */
    public synchronized void stop() {
        if (!started) {
            throw new IllegalStateException(STRINGS[2]);
        }

        try {
            server.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // scheme is the value saved by the matching start, so the listener is removed only when
        // start added it.
        if (scheme == Scheme.HTTPS) {
            appliance.removeListener(this);
        }

        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    @Override
    public synchronized void onCertificateChange(CertificateChain certificateChain) {
        try {
            // The lambda parameter shadows the field, but it is the factory that reload passes in.
            sslContextFactory.reload((sslContextFactory) -> configureKeyStore(sslContextFactory, certificateChain));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
