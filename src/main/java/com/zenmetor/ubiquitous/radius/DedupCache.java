/*
 * Remembers recent RADIUS requests so that a resent copy is not processed twice. handleRequest
 * registers a new request, or reports it as in progress or already answered; handleResponse stores
 * the answer once the server has produced it; unhandleRequest forgets a request so a later copy is
 * handled anew. Every method synchronizes on the cache, and expired entries are purged at the
 * start of each handleRequest instead of by a timer.
 */
package com.zenmetor.ubiquitous.radius;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.server.DeduplicationCache;

/**
 * Duplicate-request cache of one TLS connection: a request is known by its identifier and request authenticator,
 * and remembered for {@link #TTL_MILLIS} after it arrived.
 */
final class DedupCache implements DeduplicationCache {

	/**
	 * Two minutes, in milliseconds.
	 */
	private static final long TTL_MILLIS = 120_000;

	private final Map<Key, Entry> entries = new HashMap<>();

	@Override
	public synchronized Result handleRequest(InetSocketAddress clientAddress, byte[] requestBytes) {
		long now = System.currentTimeMillis();
		// Purging runs before the lookup, so an expired entry counts as new: received at 0 ms and
		// resent at 121000 ms gives 121000 > 120000, so it is removed and the copy is processed
		// again; at exactly 120000 ms it is still cached.
		entries.values().removeIf(entry -> now - entry.received > TTL_MILLIS);
		Key key = new Key(requestBytes);
		Entry entry = entries.get(key);
		if (entry == null) {
			entries.put(key, new Entry(now));
			return new Result(Result.State.NEW_REQUEST, null);
		}
		if (entry.response == null) {
			// The same key but no response yet: the first copy is still being handled, so the
			// caller is told not to start another.
			return new Result(Result.State.IN_PROGRESS_REQUEST, null);
		}
		return new Result(Result.State.CACHED_RESPONSE, entry.response);
	}

	@Override
	public synchronized void handleResponse(InetSocketAddress clientAddress, byte[] requestBytes, Packet responsePacket) {
		// If the entry expired or was removed in the meantime, the response is simply not stored.
		Entry entry = entries.get(new Key(requestBytes));
		if (entry != null) {
			entry.response = responsePacket;
		}
	}

	@Override
	public synchronized void unhandleRequest(InetSocketAddress clientAddress, byte[] requestBytes) {
		// Forgetting the key makes the next copy of this request a NEW_REQUEST.
		entries.remove(new Key(requestBytes));
	}

	@Override
	public synchronized void clear() {
		entries.clear();
	}

	// Identifier (byte 1) and request authenticator (bytes 4 to 19) of an encoded request.
	private record Key(int identifier, byte[] authenticator) {

		Key(byte[] requestBytes) {
			// & 0xff reads byte 1 as unsigned, e.g. (byte) -1 becomes 255; the copied
			// authenticator keeps later writes to requestBytes out of the key. An array shorter
			// than 20 bytes but at least 5 is zero-padded by copyOfRange.
			this(requestBytes[1] & 0xff, Arrays.copyOfRange(requestBytes, 4, 20));
		}

		@Override
		public boolean equals(Object other) {
			// Record equality would compare the arrays by reference, so equals and hashCode
			// compare contents; without this no lookup would ever find a stored key.
			return other instanceof Key key && identifier == key.identifier && Arrays.equals(authenticator, key.authenticator);
		}

		@Override
		public int hashCode() {
			return 31 * identifier + Arrays.hashCode(authenticator);
		}

	}

	private static final class Entry {

		private final long received;
		private Packet response;

		private Entry(long received) {
			this.received = received;
		}

	}

}
