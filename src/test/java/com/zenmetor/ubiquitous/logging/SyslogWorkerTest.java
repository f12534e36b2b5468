package com.zenmetor.ubiquitous.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.syslog.Facility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class SyslogWorkerTest {

    @Test
    void sendsQueuedLinesInOrderOverTcpAndClosesOnInterrupt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10_000);
            BlockingQueue<String> queue = new LinkedBlockingQueue<>();
            queue.add("first line");
            queue.add("second line");
            SyslogWorker worker = new SyslogWorker(queue, "127.0.0.1", server.getLocalPort(), Facility.LOCAL3);
            worker.setDaemon(true);
            worker.start();
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10_000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String first = reader.readLine();
                String second = reader.readLine();
                // LOCAL3 (19) at INFORMATIONAL (6): priority 19 * 8 + 6
                assertTrue(first.startsWith("<158>"), first);
                assertTrue(first.endsWith("first line"), first);
                assertTrue(second.endsWith("second line"), second);

                queue.add("third line");
                assertTrue(reader.readLine().endsWith("third line"));

                worker.interrupt();
                worker.join(10_000);
                assertFalse(worker.isAlive());
                assertNull(reader.readLine());
            }
        }
    }

    @Test
    void keepsRunningWhenTheServerIsUnreachable() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        queue.add("lost line");
        SyslogWorker worker = new SyslogWorker(queue, "127.0.0.1", port, Facility.USER);
        worker.setDaemon(true);
        worker.start();
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!queue.isEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(0, queue.size());
        Thread.sleep(200);
        assertTrue(worker.isAlive());
        worker.interrupt();
        worker.join(10_000);
        assertFalse(worker.isAlive());
    }
}
