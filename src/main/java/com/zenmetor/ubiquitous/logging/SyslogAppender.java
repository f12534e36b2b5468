/*
 * Logback appender that formats each event with a pattern layout and sends it to a syslog server
 * over UDP in RFC 3164 format. In synchronous mode append opens, uses and closes a sender per
 * event; in async mode append only offers the text to a bounded queue shared with a daemon
 * SyslogWorker thread. All setters must be called before start, since start builds the layout and,
 * when async, the queue and worker from those fields.
 */
package com.zenmetor.ubiquitous.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogAppender<E extends ILoggingEvent> extends AppenderBase<E> {

    private static final int[] STRING_MASK = {24, 58, 46, 48, 106, 22, 72};
    /**
     * STRING_MASK is declared above so it is set before this static initializer runs.
     */
    private static final String[] STRINGS = unpackStrings();

    static final Logger LOG = LoggerFactory.getLogger(SyslogAppender.class);
    private static final String APP_NAME = STRINGS[0];
    /**
     * In async mode, once 4096 messages are waiting, further ones are dropped.
     */
    private static final int QUEUE_CAPACITY = 4096;

    private final PatternLayout layout = new PatternLayout();
    
    private String pattern;
    private String syslogHost;
    private Integer syslogPort;
    private boolean async;
    private Facility facility;
    private BlockingQueue<String> queue;
    private SyslogWorker worker;

    SyslogAppender() {
    }

    /**
     * Decodes the packed string tables used by this class.
     */
    private static String[] unpackStrings() {
        final String[] strings = new String[5];
        final int count = unpackTable(strings, 0, "", 24, 104);
        unpackTable(strings, count, "", 24, 123);
        return strings;
    }

    private static int unpackTable(final String[] strings, int count, final String packed, int length, final int key) {
        int position = 0;
        while (true) {
            final char[] chars = packed.substring(position, position + length).toCharArray();
            int index = 0;
            do {
                chars[index] ^= key ^ STRING_MASK[index % 7];
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return count;
            }
            // each following entry is prefixed by its length
            length = packed.charAt(position);
            position++;
        }
    }

    @Override
    public void start() {
        // The pattern must already be set; setPattern rejects null.
        this.layout.setPattern(this.pattern);
        this.layout.setContext(getContext());
        this.layout.start();

        // Each start builds a new queue and worker rather than reusing earlier ones.
        if (this.async) {
            this.queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
            this.worker = new SyslogWorker(this.queue, this.syslogHost, this.syslogPort, this.facility);
            // Daemon so the worker does not keep the JVM alive on shutdown.
            this.worker.setDaemon(true);
            this.worker.start();
        }

        // Marked started only after the worker exists, since append ignores events until then.
        super.start();
    }
    
    @Override
    public void stop() {
        // Marked stopped first so append stops queuing before the worker is interrupted.
        super.stop();

        if (!this.async) {
            return;
        }

        this.worker.interrupt();
    }

    @Override
    protected void append(final E e) {
        Objects.requireNonNull(e);
        
        if (!isStarted()) {
            return;
        }

        final String formattedObject = this.layout.doLayout(e);
        
        if (this.async) {
            // offer never blocks; on a full queue it returns false and the message is only logged
            // at debug.
            final boolean sent = this.queue.offer(formattedObject);
            
            if (!sent) {
                LOG.debug(STRINGS[1], formattedObject);
            }
            
            return;
        }
        
        // The sender is closed after each message; any failure is logged at debug and that event
        // is lost, so append never throws from sending.
        try (UdpSyslogMessageSender messageSender = new UdpSyslogMessageSender()) {
            messageSender.setSyslogServerHostname(this.syslogHost);
            messageSender.setSyslogServerPort(this.syslogPort);
            messageSender.setDefaultFacility(this.facility);
            messageSender.setDefaultSeverity(Severity.INFORMATIONAL);
            messageSender.setDefaultMessageHostname(STRINGS[3]);
            messageSender.setDefaultAppName(APP_NAME);
            messageSender.setMessageFormat(MessageFormat.RFC_3164);
            messageSender.sendMessage(formattedObject);
        } catch (Exception ex) {
            LOG.debug(STRINGS[4], ex);
        }
    }

    public void setPattern(String pattern) {
        this.pattern = Objects.requireNonNull(pattern);
    }

    public void setSyslogHost(String syslogHost) {
        this.syslogHost = Objects.requireNonNull(syslogHost);
    }

    public void setSyslogPort(Integer syslogPort) {
        this.syslogPort = Objects.requireNonNull(syslogPort);
    }
    
    public void setAsync(final String async) {
        // Async is on only when the string matches a table entry, ignoring case; any other
        // transport sends synchronously from append.
        this.async = STRINGS[2].equalsIgnoreCase(Objects.requireNonNull(async));
    }

    public void setFacility(final String facility) {
        // Must name a Facility constant in any case, for example local0 becomes LOCAL0; an unknown
        // name throws IllegalArgumentException and null throws NullPointerException.
        this.facility = Facility.valueOf(facility.toUpperCase(Locale.ROOT));
    }

}
