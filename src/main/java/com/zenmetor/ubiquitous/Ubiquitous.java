/*
 * Boots the server from a properties file path given as the first argument. It resolves a
 * configuration directory and loads or seeds settings, generating a certificate and key where the
 * admin panel, LDAP or RADIUS-over-TLS settings are missing. It then prepares a password store and
 * a single-connection database with migrations, and starts the RADIUS listeners, the two servers
 * from the ldap package and an HTTPS web server. A non-null appliance context token changes
 * several branches along the way. Literal text comes from a string table that the static
 * initializer fills before any method runs.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.auth.AuthenticatorProvider;
import com.zenmetor.ubiquitous.auth.ExpiringSessionStore;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.CertificateChain;
import com.zenmetor.ubiquitous.appliance.DefaultContextFactory;
import com.zenmetor.ubiquitous.appliance.JpaEventStore;
import com.zenmetor.ubiquitous.appliance.LoginEventRecorder;
import com.zenmetor.ubiquitous.appliance.RadiusClientFactory;
import com.zenmetor.ubiquitous.appliance.RateLimiter;
import com.zenmetor.ubiquitous.appliance.SessionFactory;
import com.zenmetor.ubiquitous.appliance.SessionScheduler;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.certificate.Credential;
import com.zenmetor.ubiquitous.certificate.KeyDecoder;
import com.zenmetor.ubiquitous.certificate.KeyFingerprinter;
import com.zenmetor.ubiquitous.config.AdministrationPanel;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.LdapConfig;
import com.zenmetor.ubiquitous.config.RadiusConfiguration;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.ServerConfig;
import com.zenmetor.ubiquitous.config.ServerConfiguration;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.TlsConfig;
import com.zenmetor.ubiquitous.config.TlsConfiguration;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.dispatch.DelegatingEndpointHandler;
import com.zenmetor.ubiquitous.dto.JettyWebServer;
import com.zenmetor.ubiquitous.dto.Scheme;
import com.zenmetor.ubiquitous.ldap.AdminServer;
import com.zenmetor.ubiquitous.ldap.ChallengeServer;
import com.zenmetor.ubiquitous.logging.LoggingConfigurer;
import com.zenmetor.ubiquitous.logging.StateImporter;
import com.zenmetor.ubiquitous.radius.GuardUtil;
import com.zenmetor.ubiquitous.radius.TlsRadiusListener;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.persistence.Persistence;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.text.RandomStringGenerator;
import org.apache.commons.text.TextRandomProvider;
import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Holds only static state. Every literal such as a property name, a default port or a log message
 * is an index into the strings table.
 */
public final class Ubiquitous {
    private static final String markerPath;
    private static final Logger log;
    private static final String secretPath;
    private static final String[] strings;

    private static UbiquitousConfig buildCertificateState(ZoneClock clock, ByteSink random) {
        Credential credential = CertificateUtil.createServerCertificate(random, clock.now(),
                strings[8],
                List.of(strings[21])
        );
        AdministrationPanel panel = new AdministrationPanel(List.of(credential.certificate()),
                new Secret((new KeyFingerprinter()).encode(credential.privateKey())));
        Settings settings = new Settings(panel, null, null, null, null, null, clock.getDefaultZone().getID());
        return new UbiquitousConfig(settings, null, List.of(), List.of());
    }

    public static void main(String[] args) throws Exception {
        int ldapPort;
        // The token is read once here, and a non-null value is what the later branches treat as
        // appliance mode. The watcher thread reads it again on its own.
        var applianceToken = AbstractApplianceStore.getContextToken();
        System.setProperty(strings[24], "");

        // args[0] must name the properties file; without it a message is printed and the JVM exits
        // with status -1.
        if (args.length == 0) {
            System.err.println(strings[36]);
            System.exit(-1);
        }
        if (applianceToken != null) {
            log.info(strings[1]);
        }

        var propertiesFile = Paths.get(args[0]).toFile();
        var confDirectoryProperty = System.getProperty(strings[32], null);
        Path confDirectory;
        // Both branches give the same result: the system property's path if it is set, otherwise a
        // sibling of the properties file named by the string table. For example,
        // /opt/app/x.properties with no property set resolves to a directory beside it in
        // /opt/app.
        if (applianceToken != null || confDirectoryProperty == null) {
            confDirectory = confDirectoryProperty == null
                    ? propertiesFile.toPath().resolveSibling(strings[44]).toAbsolutePath()
                    : Path.of(confDirectoryProperty).toAbsolutePath();
        } else {
            confDirectory  = Path.of(confDirectoryProperty).toAbsolutePath();
        }

        // Creates the directory and any missing parents. It is a no-op if the directory already
        // exists, and components given confDirectory later can rely on it being there.
        Files.createDirectories(confDirectory);

        ZoneClock timeProvider = new SystemTimeProvider();
        var sessionScheduler = new SessionScheduler();
        var secureRandom = new SecureRandomSource();
        var clientFactory = new DefaultEntityFactory();
        var sessionFactory = new SessionFactory();
        var radiusClientFactory = new RadiusClientFactory();
        var contextFactory = new DefaultContextFactory();
        var defaultFactory = (Supplier<UbiquitousConfig>) () -> buildCertificateState(timeProvider, secureRandom);
        var stateFile = propertiesFile.toPath().resolveSibling(strings[37]).toAbsolutePath().toFile();
        SettingsStore settingsStore = new ServerStateFactory(propertiesFile, stateFile,
                defaultFactory, secureRandom);
        // RADIUS settings are seeded only in appliance mode and only when absent. An existing
        // RADIUS configuration is never replaced.
        var settingsMissing = settingsStore.getSettings().getSettings().getRadius().isEmpty();
        Settings existingSettings;

        if (applianceToken != null && settingsMissing) {
            var ubiquitousConfig = settingsStore.getSettings();
            var credential = CertificateUtil.createServerCertificate(secureRandom, timeProvider.now(),
                    strings[39],
                    List.of(strings[46]));
            var fingerprinter = new KeyFingerprinter();
            var secret = new Secret(fingerprinter.encode(credential.privateKey()));
            var currentSettings = ubiquitousConfig.getSettings();
            var radiusServerConfig = new ServerConfiguration(List.of(credential.certificate()), secret);
            var tlsConfig = new TlsConfiguration(radiusServerConfig);
            // Settings objects are not changed in place. withRadius and withSettings build new
            // values that are stored back through setSettings, so the next step re-reads the store
            // to see the update.
            settingsStore.setSettings(ubiquitousConfig.withSettings(
                    currentSettings.withRadius(new RadiusConfiguration(tlsConfig))));
        }

        existingSettings = settingsStore.getSettings().getSettings();
        // LDAP settings are seeded whenever absent, in either mode, with their own certificate and
        // key separate from the RADIUS and panel ones.
        settingsMissing = existingSettings.getLdap().isEmpty();

        if (settingsMissing) {
            var ubiquitousConfig = settingsStore.getSettings();
            var credential = CertificateUtil.createServerCertificate(secureRandom, timeProvider.now(),
                    strings[13],
                    List.of(strings[4]));
            var fingerprinter = new KeyFingerprinter();
            var secret = new Secret(fingerprinter.encode(credential.privateKey()));
            var currentSettings = ubiquitousConfig.getSettings();
            var ldapServerConfig = new ServerConfig(List.of(credential.certificate()), secret);
            var tlsConfig = new TlsConfig(ldapServerConfig);
            settingsStore.setSettings(ubiquitousConfig.withSettings(
                    currentSettings.withLdap(new LdapConfig(tlsConfig))));
        }
        existingSettings = settingsStore.getSettings().getSettings();
        var panel = existingSettings.getAdministrationPanel();
        var keyDecoder = new KeyDecoder();
        // The panel key is held as text, so it is decoded back into a private key before it is
        // paired with the panel certificates in the chain handed to the password store.
        var privateKey = keyDecoder.decode(panel.getKey().asText());
        var certificateChain = new CertificateChain(panel.getCertificates(), privateKey);

        AbstractApplianceStore passwordStore;
        var keyFile = Path.of(strings[45]);
        // In appliance mode an existing key file at the fixed path selects ExistingKeyLauncher.
        // Otherwise a hashed password file is used and created if needed.
        if (applianceToken != null && Files.exists(keyFile)) {
            passwordStore = new ExistingKeyLauncher(confDirectory, certificateChain);
            if (applianceToken == null) {
                Directory.setGuard(new int[2]);
            }
        }
        else {
            // In appliance mode the file location moves to a sibling of the properties file, and
            // an existing file there is kept as is.
            if (applianceToken != null) {
                keyFile = propertiesFile.toPath().resolveSibling(strings[43]).toAbsolutePath();
            }

            // Outside appliance mode a new secret is written on every start, replacing any earlier
            // file. The plain value is logged once because only its hash is stored.
            if (applianceToken == null || Files.notExists(keyFile)) {
                String secret = writeRandomSecret(keyFile);
                log.info(strings[2], secret);
            }
            passwordStore = new HashedPasswordStore(confDirectory, certificateChain,
                    keyFile);
        }

        // The JDBC URL can be overridden by a system property; the default is a format string
        // filled with a path next to the properties file.
        var jdbcUrl = System.getProperty(strings[34],
                String.format(strings[35],
                        propertiesFile.toPath().resolveSibling(strings[11]).toAbsolutePath()));
        var hikariConfig = new HikariConfig();
        hikariConfig.setJdbcUrl(jdbcUrl);
        // The pool is capped at one connection, so every user of the data source, including the
        // JPA factory built below, shares that single connection.
        hikariConfig.setMaximumPoolSize(1);
        var hikariDataSource = new HikariDataSource(hikariConfig);
        // Runs the three setup statements from the string table on one pooled connection before
        // JPA and Flyway use the database. The connection is returned by try-with-resources even
        // if a statement throws.
        try (var c = hikariDataSource.getConnection()) {
            c.createStatement().executeQuery(strings[33]).close();
            c.createStatement().execute(strings[9]);
            c.createStatement().execute(strings[7]);
        }

        var persistenceProperties = new HashMap<String, Object>();
        persistenceProperties.put(strings[31], strings[28]);
        persistenceProperties.put(strings[3], hikariDataSource);
        persistenceProperties.put(strings[41], strings[29]);
        persistenceProperties.put(strings[19], strings[6]);
        // The JPA factory receives the Hikari data source itself through the properties map.
        // Flyway opens its own connections from the same URL with no user or password.
        var emf = Persistence.createEntityManagerFactory(strings[40], persistenceProperties);
        var flyway = Flyway.configure().dataSource(jdbcUrl, null, null)
                .locations(strings[30]).load();
        flyway.migrate();

        var eventStore = new JpaEventStore(emf);
        var loginEventRecorder = new LoginEventRecorder(timeProvider, secureRandom, eventStore);
        // The recorder is started before any listener that is given it.
        loginEventRecorder.start();
        var loggingConfigurer = new LoggingConfigurer(confDirectory, settingsStore);
        loggingConfigurer.configure();
        // Each component registered with addListener is notified of later settings changes. Here
        // logging is configured once from the current settings before registration.
        settingsStore.addListener(loggingConfigurer);
        var stateImporter = new StateImporter(confDirectory, settingsStore);
        stateImporter.importState();
        settingsStore.addListener(stateImporter);

        // This provider is shared by the UDP and TLS RADIUS listeners and both servers from the
        // ldap package.
        AuthenticatorProvider authenticatorProvider = new AuthenticatorProvider(secureRandom, loginEventRecorder,
                sessionFactory, radiusClientFactory, clientFactory, new ExpiringSessionStore());

        // Port properties must parse as integers; a malformed value makes Integer.parseInt throw
        // NumberFormatException and aborts startup.
        var udpRadiusPort = Integer.parseInt(System.getProperty(strings[18],
                        strings[22]));
        // One rate limiter is shared by both RADIUS listeners and the web server.
        var rateLimiter = new RateLimiter(timeProvider);
        settingsStore.addListener(rateLimiter);
        var udpRadiusListener = new GuardUtil(new InetSocketAddress(udpRadiusPort), settingsStore, timeProvider,
                loginEventRecorder, authenticatorProvider, rateLimiter);
        udpRadiusListener.start();

        var ubiquitousConfig = settingsStore.getSettings();
        var currentSettings = ubiquitousConfig.getSettings();
        var shouldStartRadius = currentSettings.getRadius().isPresent();
        ldapPort = Integer.parseInt(System.getProperty(strings[20],
                        strings[25]));
        // The TLS RADIUS listener starts only in appliance mode and only if RADIUS settings exist.
        // Outside appliance mode none are seeded above, so it would start only when the stored
        // settings already hold them.
        if (applianceToken != null) {
            if (shouldStartRadius) {
                var radiusPort = Integer.parseInt(System.getProperty(strings[23],
                                strings[15]));
                var tlsRadiusListener = new TlsRadiusListener(new InetSocketAddress(radiusPort), settingsStore,
                        timeProvider, loginEventRecorder, authenticatorProvider, rateLimiter);
                tlsRadiusListener.startServer();
                settingsStore.addListener(tlsRadiusListener);
            }
        }
        var adminServer = new AdminServer(new InetSocketAddress(ldapPort), sessionFactory,
                settingsStore, authenticatorProvider);
        adminServer.start();
        var challengeServer = new ChallengeServer(new InetSocketAddress(Integer.parseInt(System.getProperty(
                strings[26], strings[10]))), sessionFactory, settingsStore, authenticatorProvider);
        challengeServer.start();
        settingsStore.addListener(challengeServer);

        // Separate authenticator instance for the web server's endpoints
        authenticatorProvider = new AuthenticatorProvider(secureRandom, loginEventRecorder,
                sessionFactory, radiusClientFactory, clientFactory, new ExpiringSessionStore());
        var endpointHandler = new DelegatingEndpointHandler(authenticatorProvider);
        var jettyWebServer = new JettyWebServer(passwordStore, settingsStore, timeProvider,
                sessionScheduler, secureRandom, loginEventRecorder, clientFactory, sessionFactory,
                radiusClientFactory, contextFactory, endpointHandler, rateLimiter);
        var adminPort = Integer.parseInt(System.getProperty(strings[14],
                strings[12]));
        var exists = Files.exists(Path.of(markerPath));

        // In appliance mode, a missing marker file starts HTTPS at once and returns before the
        // watcher thread is created.
        if (applianceToken != null) {
            if (!exists) {
                jettyWebServer.start(Scheme.HTTPS, adminPort);
                return;
            }
            // From here on, in appliance mode, exists means first that the secret file exists, and
            // then that its trimmed content is empty. Only a blank file starts the server before
            // the watcher takes over.
            exists = Files.exists(Path.of(secretPath));
        }

        if (applianceToken == null || exists) {
            if (applianceToken != null) {
                exists = "".equals(Files.readString(Path.of(secretPath)).trim());
            }
            if (exists) {
                jettyWebServer.start(Scheme.HTTPS, adminPort);
            }
        }

        watchSecretFile(jettyWebServer, adminPort);
        if (applianceToken == null) {
            jettyWebServer.start(Scheme.HTTPS, adminPort);
        }
    }

    /**
     * Generates 16 characters drawn from code points 33 to 126 inclusive, the printable ASCII
     * range without the space, using SecureRandom. Only the salted hash from Commons Codec
     * Crypt.crypt is written, replacing any existing file. The plain password is returned so the
     * caller can show it once.
     */
    private static String writeRandomSecret(Path passwordFile) throws IOException {
        var random = new SecureRandom();
        var randomStringGenerator = new RandomStringGenerator.Builder()
                .withinRange(33, 126)
                .usingRandom((TextRandomProvider) random::nextInt)
                .build();
        var password = randomStringGenerator.generate(16);
        var passwordHash = Crypt.crypt(password);
        Files.writeString(passwordFile, passwordHash);
        return password;
    }

    /**
     * Runs on a single-thread executor, so the watch loop never blocks main. The parent directory
     * is watched for create and modify events on the secret file's name.
     */
    private static void watchSecretFile(JettyWebServer jettyWebServer, int adminPort) {
        Executors.newSingleThreadExecutor().execute(() -> {
            var secretFile = Path.of(strings[17]);
            var applianceToken = AbstractApplianceStore.getContextToken();
            var secretFilename = secretFile.getFileName();
            var watchedDir = secretFile.getParent();

            try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
                watchedDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

                WatchKey key;
                // watcher.take() blocks until the directory reports an event. In appliance mode
                // the loop keeps handling events until the key can no longer be reset.
                while ((key = watcher.take()) != null && applianceToken != null) {
                    for(var event: key.pollEvents()) {
                        // The event context is a path relative to the watched directory. It is
                        // compared with the bare file name, and events for other files are
                        // skipped.
                        var changedPath = (Path) event.context();

                        if (changedPath.compareTo(secretFilename) != 0) {
                            continue;
                        }
                        changedPath = secretFile;

                        // A trimmed empty file means the server should run. Any other content
                        // means it should stop.
                        var content = Files.readString(changedPath).trim();
                        var found = "".equals(content);

                        // A start failure is logged, and the loop keeps watching, so a later
                        // change to the file can retry.
                        if (found && !jettyWebServer.isStarted()) {
                            log.info(strings[38]);
                            try {
                                jettyWebServer.start(Scheme.HTTPS, adminPort);
                            } catch (Exception e) {
                                log.warn(strings[27], e);
                            }
                        }

                        if (found) {
                            continue;
                        }

                        // isStarted() guards both start and stop, so repeated modify events do not
                        // restart or stop the server twice.
                        if (jettyWebServer.isStarted()) {
                            log.info(strings[5]);
                            jettyWebServer.stop();
                        }
                    }
                    // reset() returns false once the directory is no longer watchable, for example
                    // after deletion, and the thread then ends.
                    if (!key.reset()) {
                        return;
                    }
                }
            } catch (IOException | InterruptedException e) {
                log.warn(strings[42], e);
            }

        });
    }

    /**
     * Throwing here blocks instantiation even through reflection; the class is only an entry
     * point.
     */
    private Ubiquitous() {
        throw new AssertionError();
    }

    // Decodes the string table used throughout the class.
    static {
        // Fills 47 slots in two passes over separate encoded strings. The first pass uses key 62
        // and the second key 16.
        String[] table = new String[47];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Each chunk is preceded by a char whose code gives the chunk's length. The first length
        // is given directly as '/', which is 47, and pos starts at -1 so the pos++ skips the
        // length char before each chunk.
        char chunkLength = '/';
        int pos = -1;
        int key = 62;
        boolean secondPart = false;

        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 50;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 19;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                // Each char is XORed with key ^ mask, where the mask repeats every 7 positions. At
                // index 0 in the first pass that is 62 ^ 9 = 55, and in the second pass 16 ^ 9 =
                // 25.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);

            // Entries are interned in the order decoded, so indexes across both passes run from 0
            // upward without gaps.
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            // After the second pass is used up the loop ends; after the first, the decoding state
            // is reset for the second encoded string.
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = '/';
            pos = -1;
            key = 16;
            secondPart = true;
        }

        // The derived fields read the table, so they must be assigned after it is filled.
        strings = table;
        secretPath = strings[16];
        markerPath = strings[0];
        log = LoggerFactory.getLogger(Ubiquitous.class);
        // Routes java.util.logging output through SLF4J before main runs, so library logs reach
        // the same logging setup.
        SLF4JBridgeHandler.install();
    }
}
