package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.auth.AuthenticatorProvider;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.TlsClientConfiguration;
import com.zenmetor.ubiquitous.config.TlsTransportConfiguration;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.RateLimitStore;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.certificate.ShortHexGenerator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.server.servers.TlsRadiusServer;
import org.slf4j.MDC;

/**
 * RADIUS handler for clients connecting over TLS.
 */
final class TlsRadiusHandler extends RadiusRequestHandler implements TlsRadiusServer.Handler {

	private static final byte[] responseBytes;

	/**
	 * Constructor.
	 */
	TlsRadiusHandler(final SettingsStore configStore, final ZoneClock clock, final EventQuery eventBus, final AuthenticatorProvider authenticatorProvider, final RateLimitStore blockList) {
		super(configStore, clock, eventBus, authenticatorProvider, blockList);
	}

	// ---------------------------------------------------------------
	// Server implementation
	// ---------------------------------------------------------------

	@Override
	public boolean handleClient(final InetSocketAddress clientAddress) {
		try {
			MDC.put(messages[9], ShortHexGenerator.nextHex());
			final InetAddress clientIp = clientAddress.getAddress();
			final RadiusEndpoint radiusEndpoint = findClientForAddress(clientIp, configStore.getSettings());
			if (radiusEndpoint == null) {
				logger.warn(messages[8], clientIp.getHostAddress());
				return false;
			}
			final TlsTransportConfiguration tls = radiusEndpoint.getClient().getTransports().getTls().orElse(null);
			if (tls != null) {
				logger.info(messages[6], clientAddress.getAddress().getHostAddress(), clientAddress.getPort());
				return true;
			}
			logger.warn(messages[8], clientIp.getHostAddress());
			return false;
		} finally {
			MDC.clear();
		}
	}

	@Override
	public void handleClientDisconnect(final InetSocketAddress clientAddress) {
		try {
			MDC.put(messages[1], ShortHexGenerator.nextHex());
			logger.info(messages[11], clientAddress.getAddress().getHostAddress(), clientAddress.getPort());
		} finally {
			MDC.clear();
		}
	}

	@Override
	public void handleException(final Throwable throwable) {
		try {
			final String m = MDC.get(messages[9]);
			if (m == null) {
				MDC.put(messages[9], ShortHexGenerator.nextHex());
			}
			logger.error(messages[2], throwable);
		} finally {
			MDC.clear();
		}
	}

	@Override
	public byte[] handleTlsSession(final InetSocketAddress clientAddress, final SSLSession session) {
		try {
			MDC.put(messages[9], ShortHexGenerator.nextHex());
			final InetAddress clientIp = clientAddress.getAddress();
			final RadiusEndpoint radiusEndpoint = findClientForAddress(clientIp, configStore.getSettings());
			if (radiusEndpoint == null) {
				logger.warn(messages[8], clientIp.getHostAddress());
				return null;
			}
			final TlsTransportConfiguration tls = radiusEndpoint.getClient().getTransports().getTls().orElse(null);
			if (tls == null) {
				logger.warn(messages[8], clientIp.getHostAddress());
				return null;
			}
			final Certificate[] peerCertificates = session.getPeerCertificates();
			final X509Certificate cert = peerCertificates.length < 1 ? null : (X509Certificate) session.getPeerCertificates()[0];
			final X509Certificate found = findPeerCertificate(tls, session);
			if (found == null) {
				logger.warn(messages[5], clientAddress.getAddress().getHostAddress(), clientAddress.getPort(), describeCertificate(cert));
				return null;
			}
			logger.info(messages[7], clientAddress.getAddress().getHostAddress(), clientAddress.getPort(), describeCertificate(found));
			return responseBytes;
		} catch (SSLPeerUnverifiedException exception) {
			throw new RuntimeException(exception);
		} finally {
			MDC.clear();
		}
	}

	@Override
	public Packet handlePacket(final InetSocketAddress clientAddress, final SSLSession sslSession, final Packet packet) {
		try {
			MDC.put(messages[9], ShortHexGenerator.nextHex());
			final InetAddress clientIp = clientAddress.getAddress();
			final RadiusEndpoint radiusEndpoint = findClientForAddress(clientIp, configStore.getSettings());
			if (radiusEndpoint == null) {
				logger.warn(messages[4], clientIp.getHostAddress());
				return null;
			}
			return handleRequest(clientAddress, packet, radiusEndpoint);
		} finally {
			MDC.clear();
		}
	}

	/**
	 * Finds the configured client certificate whose public key matches the peer certificate.
	 *
	 * @return certificate, or null if none matches
	 */
	private X509Certificate findPeerCertificate(final TlsTransportConfiguration tls, final SSLSession session) {
		if (session == null) {
			return null;
		}
		try {
			final Certificate[] peerCertificates = session.getPeerCertificates();
			if (peerCertificates.length == 0) {
				return null;
			}
			final X509Certificate peerCertificate = (X509Certificate) session.getPeerCertificates()[0];
			for (final TlsClientConfiguration tc : tls.getClients()) {
				if (tc.getCertificate().getPublicKey().equals(peerCertificate.getPublicKey())) {
					return tc.getCertificate();
				}
			}
			return null;
		} catch (SSLPeerUnverifiedException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns certificate description.
	 *
	 * @param certificate
	 * @return description
	 */
	private String describeCertificate(final X509Certificate certificate) {
		if (certificate == null) {
			return messages[0];
		}
		return String.format(messages[10], certificate.getSubjectX500Principal().toString(), certificate.getIssuerX500Principal().toString(), HexFormat.of().formatHex(certificate.getSerialNumber().toByteArray()));
	}

	private static final String[] messages;

	// Decodes the message table
	static {
		String[] decoded = new String[12];
		int decodedCount = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0007';
		int position = -1;
		decoding:
		while (true) {
			int key = 87;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charIndex = 0;
				do {
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 105;
							break;
						case 1:
							mask = 26;
							break;
						case 2:
							mask = 53;
							break;
						case 3:
							mask = 65;
							break;
						case 4:
							mask = 115;
							break;
						case 5:
							mask = 62;
							break;
						default:
							mask = 109;
							break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
				} while (charIndex < chars.length);
				String value = new String(chars).intern();
				switch (mode) {
					case 0:
						decoded[decodedCount++] = value;
						if ((position += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(position);
							break;
						}
						break decoding;
					default:
						decoded[decodedCount++] = value;
						if ((position += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(position);
							continue decoding;
						}
						encoded = "";
						encodedLength = encoded.length();
						chunkLength = ',';
						position = -1;
						break;
				}
				key = 99;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				mode = 0;
			}
		}
		messages = decoded;
		responseBytes = messages[3].getBytes(StandardCharsets.UTF_8);
	}

}
