/*
 * Builds a RADIUS client for an endpoint target, picking the transport from the target's transport
 * config: a mutually authenticated TLS client or a plain UDP client. For TLS, createClient puts
 * the client certificate chain and decoded private key into an in-memory key store, gets trust
 * anchors from buildTrustManagerFactory, and wires both into an SSL context. A static initializer
 * fills a string table once at class load, and the TLS secret, key store type, key alias and SSL
 * protocol name are read from it. Dictionary, timeout and retransmission settings are static and
 * shared by every client built.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.certificate.KeyDecoder;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.NoConfig;
import com.zenmetor.ubiquitous.config.ServiceEndpoint;
import com.zenmetor.ubiquitous.config.TlsDirectoryTransport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.aaa4j.radius.client.IntervalRetransmissionStrategy;
import org.aaa4j.radius.client.RadiusClient;
import org.aaa4j.radius.client.RetransmissionStrategy;
import org.aaa4j.radius.client.clients.TlsRadiusClient;
import org.aaa4j.radius.client.clients.UdpRadiusClient;
import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;

public class RadiusClientFactory implements RadiusClientProvider {
	/**
	 * Filled by the static block below, which must run before the secret field reads from it, so
	 * the block has to stay above that field.
	 */
	private static final String[] strings;
	static {
		// The strings are stored XOR-encoded in two blocks of length-prefixed parts
		String[] decoded = new String[4];
		int index = 0;
		String block = "";
		int blockLength = block.length();
		int partLength = 7;
		int offset = -1;
		int mask = 98;
		boolean lastBlock = false;
		// Each pass skips the length character, XORs the next partLength chars with a seven-step
		// key cycle combined with the block's mask, and interns the result into the next slot;
		// after the first block runs out, the loop switches once to the second block with its own
		// mask and first length, then stops.
		while (true) {
			offset++;
			char[] chars = block.substring(offset, offset + partLength).toCharArray();
			int position = 0;
			do {
				int key;
				switch (position % 7) {
					case 0:
						key = 4;
						break;
					case 1:
						key = 120;
						break;
					case 2:
						key = 57;
						break;
					case 3:
						key = 120;
						break;
					case 4:
						key = 113;
						break;
					case 5:
						key = 113;
						break;
					default:
						key = 81;
						break;
				}
				chars[position] = (char) (chars[position] ^ (mask ^ key));
				position++;
			} while (position < chars.length);
			decoded[index++] = new String(chars).intern();
			offset += partLength;
			// The character right after a part holds the next part's length; when this block has
			// none left, control goes on to the block switch or the exit.
			if (offset < blockLength) {
				partLength = block.charAt(offset);
				continue;
			}
			if (lastBlock) {
				break;
			}
			block = "";
			blockLength = block.length();
			partLength = 3;
			offset = -1;
			mask = 27;
			lastBlock = true;
		}
		strings = decoded;
	}
	/**
	 * Used only by the TLS branch; the UDP branch takes its secret from the target instead.
	 */
	private static final byte[] secret = strings[3].getBytes(StandardCharsets.UTF_8);
	private static final Dictionary dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
	private static final Duration timeout = Duration.ofSeconds(5);
	private static final RetransmissionStrategy retransmissionStrategy = new IntervalRetransmissionStrategy(3, Duration.ofSeconds(5));
	@Override
	public RadiusClient createClient(EndpointTarget target) {
		ServiceEndpoint radius = target.getTransport();
		return switch(radius) {
			case TlsDirectoryTransport tls -> {
				try {
					final var certificates = tls.getClient().getCertificates().toArray(new Certificate[0]);
					final var privateKey = (PrivateKey) new KeyDecoder().decode(tls.getClient().getKey().getBytes());
					final var clientKeyStore = KeyStore.getInstance(strings[2]);
					// Loading with nulls initializes an empty store; setKeyEntry throws on a key
					// store that was never loaded.
					clientKeyStore.load(null, null);
					// The empty entry password must match the empty password given to the key
					// manager factory below, or the key cannot be recovered.
					clientKeyStore.setKeyEntry(strings[1], privateKey, new char[0], certificates);
					final var clientKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					clientKeyManagerFactory.init(clientKeyStore, new char[0]);
					final var trustManagerFactory = buildTrustManagerFactory(tls.getCa().getUseSystemCertificates(), tls.getCa().getCertificates());
					final var sslContext = SSLContext.getInstance(strings[0]);
					sslContext.init(clientKeyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
					final var sslParameters = sslContext.getDefaultSSLParameters();
					yield TlsRadiusClient.newBuilder()
					.secret(secret)
					.address(new InetSocketAddress(target.getHost(), target.getPort()))
					.dictionary(dictionary)
					.timeout(timeout)
					.sslContext(sslContext)
					.sslParameters(sslParameters)
					.build();
				} catch (GeneralSecurityException | IOException e) {
					// Bad key, certificate or TLS setup surfaces as an unchecked exception, so no
					// client is returned.
					throw new RuntimeException(e);
				}
			}
			case NoConfig noop -> {
				// The secret comes from the target and is encoded with the platform default
				// charset; retransmission replaces the timeout used by the TLS client.
				yield UdpRadiusClient.newBuilder()
				.secret(target.getSecret().getBytes())
				.address(new InetSocketAddress(target.getHost(), target.getPort()))
				.dictionary(dictionary)
				.retransmissionStrategy(retransmissionStrategy)
				.build();
			}
		};
	}
	/**
	 * Collects the platform's default trusted issuers, only when includeDefaultAuthorities is
	 * true, plus the given authorities into one list, and builds a trust manager factory over a
	 * key store made from it, so the result trusts both sets.
	 */
	private static TrustManagerFactory buildTrustManagerFactory(boolean includeDefaultAuthorities, List<X509Certificate> authorities) throws GeneralSecurityException, IOException {
		final var rootCrts = new ArrayList<X509Certificate>();
		if(includeDefaultAuthorities) {
			final var defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory load the platform's default trust store.
			defaultTrustManagerFactory.init((KeyStore) null);
			for(TrustManager trustManager : defaultTrustManagerFactory.getTrustManagers()) {
				// Only X509 trust managers expose their accepted issuers; any others are skipped.
				if(trustManager instanceof X509TrustManager x509TrustManager) {
					rootCrts.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
				}
			}
		}
		rootCrts.addAll(authorities);
		final var trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(CertificateUtil.toKeyStore(rootCrts));
		return trustManagerFactory;
	}
}
