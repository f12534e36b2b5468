/*
 * Answers the aaa4j RADIUS server's UDP callbacks. handleClient gives the shared secret for a
 * source address, handlePacket resolves the same endpoint and passes the packet to the inherited
 * handleRequest, and handleException logs failures. Both lookups refuse an address whose endpoint
 * is unknown or has no UDP transport by returning null. Each callback puts a fresh short hex id
 * into the MDC and clears the whole MDC in finally, so no id carries over to the next request
 * handled on the same thread.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.RateLimitStore;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.auth.AuthenticatorProvider;
import com.zenmetor.ubiquitous.certificate.ShortHexGenerator;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UdpConfiguration;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.server.RadiusServer;
import org.slf4j.MDC;

final class UdpRadiusRequestHandler extends RadiusRequestHandler implements RadiusServer.Handler {
	UdpRadiusRequestHandler(SettingsStore configStore, ZoneClock clock, EventQuery eventBus, AuthenticatorProvider authenticatorProvider, RateLimitStore blockList) {
		super(configStore, clock, eventBus, authenticatorProvider, blockList);
	}
	
	@Override
	public byte[] handleClient(InetAddress inetAddress) {
		try {
			MDC.put(messages8[4], ShortHexGenerator.nextHex());
			// Settings are read again on every call, so endpoint changes take effect from the next
			// packet.
			RadiusEndpoint radiusEndpoint = findClientForAddress(inetAddress, configStore.getSettings());
			if (radiusEndpoint == null) {
				logger.warn(messages8[1], inetAddress.getHostAddress());
				return null;
			}
			// An address that matches a TLS-only endpoint still gets no secret, so its UDP traffic
			// is refused.
			UdpConfiguration udpConfig = radiusEndpoint.getClient().getTransports().getUdp().orElse(null);
			if (udpConfig == null) {
				logger.warn(messages8[1], inetAddress.getHostAddress());
				return null;
			}
			// String.getBytes() encodes the secret with the JVM default charset.
			return radiusEndpoint.getClient().getSecret().getBytes();
		} finally {
			MDC.clear();
		}
	}
	
	@Override
	public Packet handlePacket(InetAddress inetAddress, Packet incomingPacket) {
		try {
			MDC.put(messages8[2], ShortHexGenerator.nextHex());
			RadiusEndpoint radiusEndpoint = findClientForAddress(inetAddress, configStore.getSettings());
			if (radiusEndpoint == null) {
				logger.warn(messages8[0], inetAddress.getHostAddress());
				return null;
			}
			UdpConfiguration udpConfig = radiusEndpoint.getClient().getTransports().getUdp().orElse(null);
			if (udpConfig == null) {
				logger.warn(messages8[1], inetAddress.getHostAddress());
				return null;
			}
			// The callback supplies only an address, so the socket address carries port 0 rather
			// than the sender's port.
			return handleRequest(new InetSocketAddress(inetAddress, 0), incomingPacket, radiusEndpoint);
		} finally {
			MDC.clear();
		}
	}
	
	
	@Override
	public void handleException(Exception exception) {
		try {
			// An id already on the thread under this key is kept; otherwise the error gets a fresh
			// one.
			if (MDC.get(messages8[4]) == null) MDC.put(messages8[4], ShortHexGenerator.nextHex());
			logger.error(messages8[3], exception);
		} finally {
			MDC.clear();
		}
	}
	
	// Decodes the message table from two length-prefixed blocks.
	static {
		String[] decoded = new String[5];
		int count = 0;
		String obj = "";
		int len = obj.length();
		char chr = '1';
		int key = 11;
		int pos = -1;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] rc = obj.substring(pos, pos + chr).toCharArray();
			for (int index = 0; index < rc.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 66; break;
					case 1: mask = 78; break;
					case 2: mask = 13; break;
					case 3: mask = 27; break;
					case 4: mask = 8; break;
					case 5: mask = 22; break;
					default: mask = 79; break;
				}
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
			chr = '#';
			key = 100;
			pos = -1;
			secondBlock = true;
		}
		messages8 = decoded;
	}
	
	/**
	 * Set once by the static initializer; entries 4 and 2 serve as MDC keys, and entries 0, 1 and
	 * 3 serve as log message patterns.
	 */
	private static final String[] messages8;
}
