// Stand-in for org.aaa4j.radius.server.DeduplicationCache of a later aaa4j-radius-server than the 0.3.1 served here:
// the per-connection duplicate-request cache of the RADIUS-over-TLS server (TlsRadiusServer, also a stand-in).
// Requests are given as their encoded bytes, as read from the connection.
package org.aaa4j.radius.server;

import java.net.InetSocketAddress;

import org.aaa4j.radius.core.packet.Packet;

public interface DeduplicationCache {

    /**
     * Registers a request; tells whether it is new, still being handled, or already answered.
     */
    Result handleRequest(InetSocketAddress clientAddress, byte[] requestBytes);

    /**
     * Stores the response to a request registered by {@link #handleRequest}.
     */
    void handleResponse(InetSocketAddress clientAddress, byte[] requestBytes, Packet responsePacket);

    /**
     * Forgets a request that got no response, so that a retransmission is handled again.
     */
    void unhandleRequest(InetSocketAddress clientAddress, byte[] requestBytes);

    /**
     * Forgets all requests.
     */
    void clear();

    final class Result {

        private final State state;
        private final Packet responsePacket;

        public Result(State state, Packet responsePacket) {
            this.state = state;
            this.responsePacket = responsePacket;
        }

        public State getState() {
            return state;
        }

        public Packet getResponsePacket() {
            return responsePacket;
        }

        public enum State {
            NEW_REQUEST,
            IN_PROGRESS_REQUEST,
            CACHED_RESPONSE
        }

    }

}
