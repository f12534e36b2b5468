/*
 * Sets up a UDP RADIUS server on one address, built in the constructor with the standard and
 * FreeRADIUS dictionaries, a UdpRadiusRequestHandler that receives the settings store, clock,
 * event query, authenticator provider and rate-limit store, a two-minute duplicate window and a
 * shared thread pool. start then launches the built server.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.RateLimitStore;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.auth.AuthenticatorProvider;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.aaa4j.radius.server.RadiusServer;
import org.aaa4j.radius.server.TimedDuplicationStrategy;
import org.aaa4j.radius.server.servers.UdpRadiusServer;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RADIUS over UDP: the twin of {@link TlsRadiusListener}, serving every endpoint whose client has a UDP transport.
 */
public final class GuardUtil {
	public GuardUtil(InetSocketAddress listenAddress, SettingsStore configStore, ZoneClock clock, EventQuery eventBus, AuthenticatorProvider authenticatorProvider, RateLimitStore blockList) {
		address = listenAddress;
		// Repeated requests are judged over DUPLICATE_WINDOW, and handling runs on the shared
		// executor rather than on the receiving thread.
		server = UdpRadiusServer.newBuilder().bindAddress(listenAddress).dictionary(dictionary).handler(new UdpRadiusRequestHandler(configStore, clock, eventBus, authenticatorProvider, blockList)).duplicationStrategy(new TimedDuplicationStrategy(DUPLICATE_WINDOW)).executor(executor).build();
	}
	
	/**
	 * Synchronized so that two concurrent calls do not interleave; InterruptedException from
	 * server.start goes to the caller.
	 */
	public synchronized void start() throws InterruptedException {
		log.info("Starting RADIUS UDP server on {}:{}", address.getAddress().getHostAddress(), Integer.valueOf(address.getPort()));
		server.start();
	}
	
	/**
	 * Declared below the constructor but static, so it is initialized when the class loads, before
	 * any instance uses it.
	 */
	private static final Duration DUPLICATE_WINDOW = Duration.ofMinutes(2);
	/**
	 * Dictionaries.of combines both, so attributes from either dictionary can be decoded by name.
	 */
	private static final Dictionary dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
	/**
	 * Static, so a single pool is shared by every GuardUtil in the JVM; its threads are daemons
	 * named radius-udp-N, so they do not keep the JVM alive. A cached pool reuses idle threads and
	 * creates new ones when all are busy.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(new BasicThreadFactory.Builder().namingPattern("radius-udp-%d").daemon(true).build());
	private static final Logger log = LoggerFactory.getLogger(GuardUtil.class);
	
	private final InetSocketAddress address;
	private final RadiusServer server;
}
