package com.zenmetor.ubiquitous.radius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.InetSocketAddress;
import java.util.List;

import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.packets.AccessAccept;
import org.aaa4j.radius.server.DeduplicationCache;
import org.aaa4j.radius.server.DeduplicationCache.Result.State;
import org.junit.jupiter.api.Test;

class DedupCacheTest {

    private static final InetSocketAddress CLIENT = new InetSocketAddress("127.0.0.1", 2083);

    // An encoded Access-Request header: code, identifier, length, 16-byte request authenticator.
    private static byte[] request(int identifier, int authenticatorSeed) {
        byte[] bytes = new byte[20];
        bytes[0] = 1;
        bytes[1] = (byte) identifier;
        bytes[3] = 20;
        for (int i = 4; i < 20; i++) {
            bytes[i] = (byte) (authenticatorSeed + i);
        }
        return bytes;
    }

    @Test
    void answersARetransmissionFromTheCacheAndHandlesOtherRequestsAnew() {
        DedupCache cache = new DedupCache();
        Packet response = new AccessAccept(List.of());

        assertEquals(State.NEW_REQUEST, cache.handleRequest(CLIENT, request(7, 1)).getState());
        assertEquals(State.IN_PROGRESS_REQUEST, cache.handleRequest(CLIENT, request(7, 1)).getState());
        // same identifier, other authenticator: a new request
        assertEquals(State.NEW_REQUEST, cache.handleRequest(CLIENT, request(7, 2)).getState());
        // same authenticator, other identifier: a new request
        assertEquals(State.NEW_REQUEST, cache.handleRequest(CLIENT, request(8, 1)).getState());

        cache.handleResponse(CLIENT, request(7, 1), response);
        DeduplicationCache.Result cached = cache.handleRequest(CLIENT, request(7, 1));
        assertEquals(State.CACHED_RESPONSE, cached.getState());
        assertSame(response, cached.getResponsePacket());
    }

    @Test
    void handlesARequestAgainOnceItIsUnhandledOrTheCacheCleared() {
        DedupCache cache = new DedupCache();
        cache.handleRequest(CLIENT, request(1, 1));
        cache.unhandleRequest(CLIENT, request(1, 1));
        assertEquals(State.NEW_REQUEST, cache.handleRequest(CLIENT, request(1, 1)).getState());

        cache.handleResponse(CLIENT, request(1, 1), new AccessAccept(List.of()));
        cache.clear();
        assertEquals(State.NEW_REQUEST, cache.handleRequest(CLIENT, request(1, 1)).getState());
    }

}
