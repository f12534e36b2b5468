// Stand-in for org.aaa4j.radius.server.servers.TlsRadiusServer of a later aaa4j-radius-server than the 0.3.1 served
// here: a RADIUS-over-TLS server (RFC 6614). A JSSE server socket made from the given SSLContext and SSLParameters;
// one reader per connection; packets framed by their length field, decoded and encoded with aaa4j core's PacketCodec
// using the shared secret the Handler returns for the connection's TLS session; each request handled on the executor;
// duplicates answered from the connection's DeduplicationCache.
package org.aaa4j.radius.server.servers;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.PacketCodec;
import org.aaa4j.radius.server.DeduplicationCache;
import org.aaa4j.radius.server.RadiusServer;

public final class TlsRadiusServer implements RadiusServer {

    private static final int HEADER_LENGTH = 4;
    private static final int MIN_PACKET_LENGTH = 20;

    private final InetSocketAddress bindAddress;
    private final Supplier<DeduplicationCache> deduplicationCacheSupplier;
    private final Handler handler;
    private final Executor executor;
    private final SSLContext sslContext;
    private final SSLParameters sslParameters;
    private final PacketCodec packetCodec;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    private SSLServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;

    private TlsRadiusServer(Builder builder) {
        this.bindAddress = Objects.requireNonNull(builder.bindAddress, "bindAddress");
        this.deduplicationCacheSupplier = Objects.requireNonNull(builder.deduplicationCacheSupplier, "deduplicationCacheSupplier");
        this.handler = Objects.requireNonNull(builder.handler, "handler");
        this.executor = Objects.requireNonNull(builder.executor, "executor");
        this.sslContext = Objects.requireNonNull(builder.sslContext, "sslContext");
        this.sslParameters = Objects.requireNonNull(builder.sslParameters, "sslParameters");
        this.packetCodec = new PacketCodec(Objects.requireNonNull(builder.dictionary, "dictionary"));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public synchronized void start() throws InterruptedException {
        if (running) {
            return;
        }
        try {
            SSLServerSocket socket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
            socket.setSSLParameters(sslParameters);
            socket.setReuseAddress(true);
            socket.bind(bindAddress);
            serverSocket = socket;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        running = true;
        acceptThread = new Thread(this::acceptConnections, "tls-radius-accept-" + bindAddress.getPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    @Override
    public synchronized void stop() throws InterruptedException {
        if (!running) {
            return;
        }
        running = false;
        closeQuietly(serverSocket);
        for (Socket connection : connections) {
            closeQuietly(connection);
        }
        acceptThread.join();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void acceptConnections() {
        while (running) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (running) {
                    handler.handleException(e);
                    continue;
                }
                return;
            }
            InetSocketAddress clientAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
            try {
                if (!handler.handleClient(clientAddress)) {
                    closeQuietly(socket);
                    continue;
                }
                connections.add(socket);
                executor.execute(() -> serveConnection((SSLSocket) socket, clientAddress));
            } catch (RuntimeException e) {
                connections.remove(socket);
                closeQuietly(socket);
                handler.handleException(e);
            }
        }
    }

    // Reads the connection's packets until it closes.
    private void serveConnection(SSLSocket socket, InetSocketAddress clientAddress) {
        DeduplicationCache deduplicationCache = deduplicationCacheSupplier.get();
        try {
            socket.startHandshake();
            SSLSession session = socket.getSession();
            byte[] secret = handler.handleTlsSession(clientAddress, session);
            if (secret == null) {
                return;
            }
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (running) {
                byte[] packetBytes = readPacket(in);
                if (packetBytes == null) {
                    break;
                }
                try {
                    executor.execute(() -> handleRequest(clientAddress, session, secret, packetBytes, deduplicationCache, out));
                } catch (RejectedExecutionException e) {
                    handler.handleException(e);
                }
            }
        } catch (Exception e) {
            if (running && !socket.isClosed()) {
                handler.handleException(e);
            }
        } finally {
            connections.remove(socket);
            closeQuietly(socket);
            deduplicationCache.clear();
            handler.handleClientDisconnect(clientAddress);
        }
    }

    // One packet as framed by the length field of its header, or null at the end of the stream.
    private static byte[] readPacket(DataInputStream in) throws IOException {
        byte[] header = new byte[HEADER_LENGTH];
        try {
            in.readFully(header);
        } catch (EOFException e) {
            return null;
        }
        int length = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
        if (length < MIN_PACKET_LENGTH) {
            throw new IOException("Invalid RADIUS packet length: " + length);
        }
        byte[] packetBytes = Arrays.copyOf(header, length);
        in.readFully(packetBytes, HEADER_LENGTH, length - HEADER_LENGTH);
        return packetBytes;
    }

    private void handleRequest(InetSocketAddress clientAddress, SSLSession session, byte[] secret, byte[] requestBytes,
            DeduplicationCache deduplicationCache, OutputStream out)
    {
        boolean registered = false;
        try {
            Packet request = packetCodec.decodeRequest(requestBytes, secret);
            DeduplicationCache.Result result = deduplicationCache.handleRequest(clientAddress, requestBytes);
            Packet response;
            switch (result.getState()) {
                case IN_PROGRESS_REQUEST:
                    return;
                case CACHED_RESPONSE:
                    response = result.getResponsePacket();
                    break;
                default:
                    registered = true;
                    response = handler.handlePacket(clientAddress, session, request);
                    if (response == null) {
                        deduplicationCache.unhandleRequest(clientAddress, requestBytes);
                        return;
                    }
                    deduplicationCache.handleResponse(clientAddress, requestBytes, response);
                    break;
            }
            byte[] responseBytes = packetCodec.encodeResponse(response, secret,
                    request.getReceivedFields().getIdentifier(), request.getReceivedFields().getAuthenticator());
            synchronized (out) {
                out.write(responseBytes);
                out.flush();
            }
        } catch (Exception e) {
            if (registered) {
                deduplicationCache.unhandleRequest(clientAddress, requestBytes);
            }
            handler.handleException(e);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Handles the connections and packets of a {@link TlsRadiusServer}.
     */
    public interface Handler {

        /**
         * @return whether a connection from the address is accepted
         */
        boolean handleClient(InetSocketAddress clientAddress);

        void handleClientDisconnect(InetSocketAddress clientAddress);

        /**
         * @return the shared secret for the connection's packets, or null to close the connection
         */
        byte[] handleTlsSession(InetSocketAddress clientAddress, SSLSession session);

        /**
         * @return the response, or null to send none
         */
        Packet handlePacket(InetSocketAddress clientAddress, SSLSession session, Packet requestPacket);

        void handleException(Throwable throwable);

    }

    public static final class Builder {

        private InetSocketAddress bindAddress;
        private Dictionary dictionary;
        private Supplier<DeduplicationCache> deduplicationCacheSupplier;
        private Handler handler;
        private Executor executor;
        private SSLContext sslContext;
        private SSLParameters sslParameters;

        public Builder bindAddress(InetSocketAddress bindAddress) {
            this.bindAddress = bindAddress;
            return this;
        }

        public Builder dictionary(Dictionary dictionary) {
            this.dictionary = dictionary;
            return this;
        }

        public Builder deduplicationCacheSupplier(Supplier<DeduplicationCache> deduplicationCacheSupplier) {
            this.deduplicationCacheSupplier = deduplicationCacheSupplier;
            return this;
        }

        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder executor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public Builder sslContext(SSLContext sslContext) {
            this.sslContext = sslContext;
            return this;
        }

        public Builder sslParameters(SSLParameters sslParameters) {
            this.sslParameters = sslParameters;
            return this;
        }

        public TlsRadiusServer build() {
            return new TlsRadiusServer(this);
        }

    }

}
