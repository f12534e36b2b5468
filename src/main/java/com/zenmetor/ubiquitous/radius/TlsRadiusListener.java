/*
 * Runs a RADIUS server over TLS whose key material comes from the settings store, and rebuilds it
 * when the settings change. The constructor reads the server certificate chain and private key. It
 * gathers the client certificates of every RADIUS endpoint that has a TLS transport to use as
 * trust anchors, then builds an unstarted server through createServer. startServer and stopServer
 * delegate to that server, while onChange compares new material with the stored fields and swaps
 * in a rebuilt server. The dictionary and thread pool are static and shared by every server
 * instance.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.RateLimitStore;
import com.zenmetor.ubiquitous.appliance.SettingsListener;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.auth.AuthenticatorProvider;
import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.certificate.KeyDecoder;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.ServerConfiguration;
import com.zenmetor.ubiquitous.config.TlsClientConfiguration;
import com.zenmetor.ubiquitous.config.TlsTransportConfiguration;
import com.zenmetor.ubiquitous.config.TransportsConfiguration;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.aaa4j.radius.server.RadiusServer;
import org.aaa4j.radius.server.servers.TlsRadiusServer;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TlsRadiusListener implements SettingsListener {
	/**
	 * The server is built but not started, so startServer must follow. Security and IO failures
	 * are rethrown as RuntimeException, and missing RADIUS settings make orElseThrow throw
	 * NoSuchElementException.
	 */
	public TlsRadiusListener(InetSocketAddress listenAddress, SettingsStore configStore, ZoneClock clock, EventQuery eventBus, AuthenticatorProvider authenticatorProvider, RateLimitStore blockList) {
		try {
			address = listenAddress;
			this.configStore = configStore;
			this.clock = clock;
			this.eventBus = eventBus;
			this.authenticatorProvider = authenticatorProvider;
			this.blockList = blockList;
			UbiquitousConfig configuration = configStore.getSettings();
			ServerConfiguration serverConfig = configuration.getSettings().getRadius().orElseThrow().getTls().getServer();
			// Each configured certificate is cast to Certificate so the chain can go into a
			// KeyStore entry. The resulting list is what onChange later compares with equals.
			List<Certificate> certificates = serverConfig.getCertificates().stream().map(certificate -> (Certificate) certificate).toList();
			PrivateKey privateKey = new KeyDecoder().decode(serverConfig.getKey().getBytes());
			List<Certificate> caCertificates = collectCaCertificates(configuration);
			server = createServer(certificates, privateKey, caCertificates);
			this.certificates = certificates;
			this.privateKey = privateKey;
			this.caCertificates = caCertificates;
		} catch (GeneralSecurityException | IOException e) {
			throw new RuntimeException(messages2[1], e);
		}
	}
	
	/**
	 * Synchronized with stopServer and onChange, so a restart triggered by a settings change
	 * cannot interleave with a manual start or stop.
	 */
	public synchronized void startServer() throws InterruptedException {
		log.info(messages2[6], address.getAddress().getHostAddress(), Integer.valueOf(address.getPort()));
		server.start();
	}
	
	public synchronized void stopServer() throws InterruptedException {
		log.info(messages2[4]);
		server.stop();
	}
	
	@Override
	public synchronized void onChange(UbiquitousConfig configuration) {
		try {
			ServerConfiguration serverConfig = configuration.getSettings().getRadius().orElseThrow().getTls().getServer();
			List<Certificate> certificates = serverConfig.getCertificates().stream().map(certificate -> (Certificate) certificate).toList();
			PrivateKey privateKey = new KeyDecoder().decode(serverConfig.getKey().getBytes());
			List<Certificate> caCertificates = collectCaCertificates(configuration);
			// List equality is element by element and order sensitive. If two endpoints merely
			// swap places in the settings, the CA list differs and the server is rebuilt. Key
			// equality depends on the PrivateKey class returned by KeyDecoder.
			if (certificates.equals(this.certificates) && privateKey.equals(this.privateKey) && caCertificates.equals(this.caCertificates)) return;

			this.certificates = certificates;
			this.privateKey = privateKey;
			this.caCertificates = caCertificates;
			// A running server is stopped before its replacement starts on the same address. An
			// idle server is only replaced, so a later startServer picks up the new material.
			if (server.isRunning()) {
				server.stop();
				server = createServer(certificates, privateKey, caCertificates);
				server.start();
			} else {
				server = createServer(certificates, privateKey, caCertificates);
			}
		} catch (InterruptedException | GeneralSecurityException | IOException e) {
			throw new RuntimeException(messages2[7], e);
		}
	}
	
	private TlsRadiusServer createServer(List<Certificate> certificates, PrivateKey privateKey, List<Certificate> caCertificates) throws GeneralSecurityException, IOException {
		Certificate[] certArray = certificates.toArray(new Certificate[0]);
		// The in-memory keystore must be initialized with load(null, null) before setKeyEntry can
		// be called on it.
		KeyStore keyStore = KeyStore.getInstance(messages2[3]);
		keyStore.load(null, null);
		// The entry uses an empty password, and KeyManagerFactory.init below must receive the same
		// empty password to read the key back.
		keyStore.setKeyEntry(messages2[2], privateKey, new char[0], certArray);

		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, new char[0]);

		// Passing false limits trust to the configured client certificates, leaving out the
		// platform's default roots.
		TrustManagerFactory trustManagerFactory = buildTrustManagerFactory(false, caCertificates);
		
		SSLContext sslContext = SSLContext.getInstance(messages2[5]);
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
		SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
		// Requiring client authentication makes a handshake fail unless the client presents a
		// chain that the trust managers built from caCertificates accept.
		sslParameters.setNeedClientAuth(true);
		
		// Each build gets a new handler and, through the supplier, new deduplication caches. The
		// executor is the static pool shared across rebuilds.
		return TlsRadiusServer.newBuilder().bindAddress(address).dictionary(dictionary).deduplicationCacheSupplier(DedupCache::new).handler(new TlsRadiusHandler(configStore, clock, eventBus, authenticatorProvider, blockList)).executor(executor).sslContext(sslContext).sslParameters(sslParameters).build();
	}
	
	/**
	 * Order follows endpoints, then their TLS clients, and duplicates are kept. Endpoints without
	 * a TLS transport add nothing, so with none the result is an empty list.
	 */
	private static List<Certificate> collectCaCertificates(UbiquitousConfig configuration) {
		List<Certificate> caCertificates = new ArrayList<Certificate>();
		for (RadiusEndpoint radiusEndpoint : configuration.getRadiusEndpoints()) {
			TransportsConfiguration transportsConfig = radiusEndpoint.getClient().getTransports();
			if (transportsConfig.getTls().isPresent()) {
				TlsTransportConfiguration tlsConfig = transportsConfig.getTls().get();
				for (TlsClientConfiguration tlsClient : tlsConfig.getClients()) {
					Certificate certificate = tlsClient.getCertificate();
					caCertificates.add(certificate);
				}
			}
		}
		return caCertificates;
	}
	
	/**
	 * When mozillaRoots is true, the accepted issuers of the platform default trust managers (init
	 * with a null KeyStore) are gathered first. The configured certificates are appended after
	 * them, and the combined list goes to CertificateUtil.toKeyStore.
	 */
	private static TrustManagerFactory buildTrustManagerFactory(boolean mozillaRoots, List<Certificate> caCertificates) throws GeneralSecurityException, IOException {
		List<Certificate> totalTrustedCerts = new ArrayList<Certificate>();
		if (mozillaRoots) {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
					totalTrustedCerts.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
				}
			}
		}
		totalTrustedCerts.addAll(caCertificates);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(CertificateUtil.toKeyStore(totalTrustedCerts));
		return trustManagerFactory;
	}
	
	/**
	 * Standard RADIUS attributes are combined with the FreeRADIUS vendor attributes, and the
	 * result is shared by every server this class builds.
	 */
	private static final Dictionary dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
	private static final ExecutorService executor;
	
	private final InetSocketAddress address;
	private final SettingsStore configStore;
	private final ZoneClock clock;
	private final EventQuery eventBus;
	private final AuthenticatorProvider authenticatorProvider;
	private final RateLimitStore blockList;
	
	/**
	 * These fields are reassigned only inside synchronized onChange, where they serve as the
	 * baseline for detecting changes.
	 */
	private List<Certificate> certificates;
	private PrivateKey privateKey;
	private List<Certificate> caCertificates;
	private RadiusServer server;
	
	private static final Logger log = LoggerFactory.getLogger(TlsRadiusListener.class);
	
	// Decodes the message table from two length-prefixed blocks, then builds the shared executor.
	static {
		String[] decoded = new String[8];
		int count = 0;
		String obj = "";
		int len = obj.length();
		char chr = '\'';
		int key = 63;
		int pos = -1;
		boolean secondBlock = false;
		// Each pass copies chr characters starting after pos and transforms them into the next
		// slot of decoded. The character that follows a block gives the length of the next block.
		// After the first source runs out, the state is reset with a new key for the second
		// source, and the loop ends after that.
		while (true) {
			pos++;
			char[] rc = obj.substring(pos, pos + chr).toCharArray();
			for (int index = 0; index < rc.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 127; break;
					case 1: mask = 23; break;
					case 2: mask = 19; break;
					case 3: mask = 68; break;
					case 4: mask = 37; break;
					case 5: mask = 91; break;
					default: mask = 47; break;
				}
				// Each character is XORed with the current key combined with one of seven masks,
				// chosen by its index modulo 7.
				rc[index] = (char) (rc[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(rc).intern();
			pos += chr;
			if (pos < len) {
				chr = obj.charAt(pos);
				continue;
			}
			if (secondBlock) break;
			obj = "";
			len = obj.length();
			chr = '\'';
			key = 98;
			pos = -1;
			secondBlock = true;
		}
		messages2 = decoded;
		// The pool has 8 core threads, up to 64, and idle extras expire after 1000 ms. Because a
		// SynchronousQueue holds no backlog, a task arriving while all 64 threads are busy is
		// rejected by the default abort policy. Daemon threads do not keep the JVM alive.
		executor = new ThreadPoolExecutor(8, 64, 1000, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new BasicThreadFactory.Builder().namingPattern(TlsRadiusListener.messages2[0]).daemon(true).build());
	}
	
	/**
	 * Indexes 0 to 7 are read throughout the class, matching the eight slots filled in the static
	 * block.
	 */
	private static final String[] messages2;
}
