/*
 * A single thread that drains a blocking queue of log lines and sends each to one syslog host over
 * TCP, using the facility given at construction, severity informational and the RFC 3164 format.
 * Producers only put lines on the queue; the thread runs until it is interrupted and then closes
 * its connection.
 */
package com.zenmetor.ubiquitous.logging;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.sender.TcpSyslogMessageSender;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the queued log lines to the syslog server over TCP.
 */
class SyslogWorker extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(SyslogWorker.class);

    private final BlockingQueue<String> queue;
    private final String syslogHost;
    private final Integer syslogPort;
    private final Facility facility;

    SyslogWorker(final BlockingQueue<String> queue, final String syslogHost, final Integer syslogPort, final Facility facility) {
        // All four are required: a null fails here with NullPointerException in the creating
        // thread, not later inside run.
        this.queue = Objects.requireNonNull(queue);
        this.syslogHost = Objects.requireNonNull(syslogHost);
        this.syslogPort = Objects.requireNonNull(syslogPort);
        this.facility = Objects.requireNonNull(facility);
    }

    @Override
    public void run() {
        // Created inside run, so the sender and its connection belong to this thread alone.
        final TcpSyslogMessageSender messageSender = new TcpSyslogMessageSender();
        messageSender.setSyslogServerHostname(this.syslogHost);
        messageSender.setSyslogServerPort(this.syslogPort);
        messageSender.setDefaultFacility(this.facility);
        messageSender.setDefaultSeverity(Severity.INFORMATIONAL);
        messageSender.setMessageFormat(MessageFormat.RFC_3164);
        try {
            while (!isInterrupted()) {
                // take blocks until a line arrives; an interrupt while waiting throws
                // InterruptedException, which ends the loop.
                final String line = this.queue.take();
                try {
                    messageSender.sendMessage(line);
                } catch (IOException ex) {
                    // A failed send is logged at debug and the line is dropped; the loop goes on,
                    // so a syslog outage loses lines instead of stopping the thread.
                    LOG.debug("Could not send a line to syslog", ex);
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that the exception cleared, so anything that inspects
            // the thread afterwards sees it.
            Thread.currentThread().interrupt();
        } finally {
            try {
                // Runs on every exit, including a RuntimeException from sendMessage, so the TCP
                // connection is released.
                messageSender.close();
            } catch (IOException ex) {
                LOG.debug("Could not close the syslog connection", ex);
            }
        }
    }
}
