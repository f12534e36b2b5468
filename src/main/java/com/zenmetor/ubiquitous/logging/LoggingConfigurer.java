/*
 * Attaches logback appenders to one named logger from the stored settings and adjusts them when
 * settings change. configure must run first: it builds a shared encoder, a rolling file appender
 * and, if syslog settings exist, a syslog appender, and records the time zone and syslog settings.
 * onChange compares a new config against those recorded values, resetting the encoder pattern on a
 * zone change and replacing or removing the syslog appender on a syslog change. Both methods are
 * synchronized, so a change notification cannot interleave with setup. Patterns, file names and
 * sizes are read from a string table filled once at class load.
 */
package com.zenmetor.ubiquitous.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.zenmetor.ubiquitous.appliance.SettingsListener;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.config.SyslogConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import java.nio.file.Path;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggingConfigurer implements SettingsListener {

    private static final int[] STRING_MASK = {121, 59, 103, 18, 41, 1, 76};
    /**
     * STRING_MASK is declared above so it is already set when this static initializer runs
     * unpackStrings.
     */
    private static final String[] STRINGS = unpackStrings();

    private static final Logger LOG = LoggerFactory.getLogger(LoggingConfigurer.class);

    /**
     * These must come after STRINGS so the table is filled before they read from it.
     */
    private static final String datePattern = STRINGS[0];
    private static final String defaultZone = STRINGS[13];

    private final Path logDir;
    private final SettingsStore settingsProvider;
    private LoggerContext loggerContext;
    private ch.qos.logback.classic.Logger logger;
    private SyslogConfig syslogSettings;
    private String zoneId;
    private PatternLayoutEncoder encoder;
    private SyslogAppender<ILoggingEvent> syslogAppender;

    public LoggingConfigurer(final Path logDir, final SettingsStore settingsProvider) {
        this.logDir = logDir;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Decodes the packed string tables used by this class.
     */
    private static String[] unpackStrings() {
        final String[] strings = new String[17];
        final int count = unpackTable(strings, 0, "", 63, 50);
        unpackTable(strings, count, "", 14, 123);
        return strings;
    }

    /**
     * Writes entries into strings starting at count and returns the next free index, so the second
     * table continues after the first. The first entry's length comes from the length argument;
     * after each entry one char gives the next entry's length. Each char is XORed with key and a
     * mask value that cycles every 7 positions.
     */
    private static int unpackTable(final String[] strings, int count, final String packed, int length, final int key) {
        int position = 0;
        while (true) {
            final char[] chars = packed.substring(position, position + length).toCharArray();
            int index = 0;
            do {
                chars[index] ^= key ^ STRING_MASK[index % 7];
                index++;
            } while (index < chars.length);
            // Interned so equal entries share one instance.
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

    public synchronized void configure() {
        // The cast assumes SLF4J is bound to logback and throws ClassCastException otherwise.
        this.loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        this.logger = this.loggerContext.getLogger(STRINGS[15]);

        final UbiquitousConfig settings = this.settingsProvider.getSettings();
        this.zoneId = settings.getSettings().getTimeZone();
        
        LOG.debug(STRINGS[3], this.zoneId);

        // SHORT_IDS lets abbreviations resolve to full ids, for example PST becomes
        // America/Los_Angeles; an unknown id throws and stops configuration before any appender is
        // added.
        final String consolePattern = String.format(datePattern, ZoneId.of(this.zoneId, ZoneId.SHORT_IDS).getId(), defaultZone);
        final String logFile = Path.of(this.logDir.toString(), STRINGS[6]).toString();
        final String fileLogPattern = Path.of(this.logDir.toString(), STRINGS[11]).toString();

        // Held in a field so onChange can repattern the same encoder the file appender keeps
        // using.
        this.encoder = new PatternLayoutEncoder();
        this.encoder.setContext(this.loggerContext);
        this.encoder.setPattern(consolePattern);
        this.encoder.start();

        final RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setContext(this.loggerContext);
        rollingFileAppender.setName(STRINGS[12]);
        rollingFileAppender.setEncoder(this.encoder);
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setFile(logFile);

        final SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
        rollingPolicy.setContext(this.loggerContext);
        // The policy needs its parent before it starts, and the appender needs the started policy
        // before its own start.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setFileNamePattern(fileLogPattern);
        // Rolled files are limited to 7 periods, with per-file size and total size caps taken from
        // the table.
        rollingPolicy.setMaxHistory(7);
        rollingPolicy.setMaxFileSize(FileSize.valueOf(STRINGS[14]));
        rollingPolicy.setTotalSizeCap(FileSize.valueOf(STRINGS[16]));
        rollingPolicy.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);
        rollingFileAppender.start();

        this.logger.addAppender(rollingFileAppender);

        // Recorded so onChange can detect a syslog change by reference.
        this.syslogSettings = settings.getSettings().getSyslog().orElse(null);
        
        if (this.syslogSettings != null) {
            LOG.debug(STRINGS[2], this.syslogSettings.getTransport(), this.syslogSettings.getHost(), this.syslogSettings.getPort());
            this.syslogAppender = new SyslogAppender<>();
            this.syslogAppender.setContext(this.loggerContext);
            this.syslogAppender.setPattern(consolePattern);
            this.syslogAppender.setSyslogHost(this.syslogSettings.getHost());
            this.syslogAppender.setSyslogPort(this.syslogSettings.getPort());
            // The transport string decides async mode; see SyslogAppender.setAsync.
            this.syslogAppender.setAsync(this.syslogSettings.getTransport());
            this.syslogAppender.setFacility(this.syslogSettings.getFacility());
            this.syslogAppender.start();
            
            this.logger.addAppender(this.syslogAppender);
        }
        
    }

    @Override
    public synchronized void onChange(final UbiquitousConfig newUbiquitousConfig) {
        LOG.debug(STRINGS[10], newUbiquitousConfig);
        
        final String newTZ = newUbiquitousConfig.getSettings().getTimeZone();
        
        // Relies on configure having set zoneId; only a different zone string rebuilds the
        // patterns.
        if (!this.zoneId.equals(newTZ)) {
            LOG.debug(STRINGS[9], newTZ);
            this.zoneId = newTZ;
            final String consolePattern = String.format(STRINGS[8], ZoneId.of(this.zoneId, ZoneId.SHORT_IDS).getId(), STRINGS[1]);
            this.encoder.setPattern(consolePattern);
            // Restarting makes the encoder parse the new pattern.
            this.encoder.start();
            
            if (this.syslogAppender != null) {
                // The syslog layout is set only in start, so the appender is stopped, repatterned
                // and restarted; in async mode this also replaces its worker thread.
                this.syslogAppender.stop();
                this.syslogAppender.setPattern(consolePattern);
                this.syslogAppender.start();
            }
        }
        
        final SyslogConfig newSyslogConfig = newUbiquitousConfig.getSettings().getSyslog().orElse(null);
        
        final SyslogConfig oldSyslog = this.syslogSettings;
        
        // Reference comparison: an equal but distinct config object still counts as a change and
        // rebuilds the syslog appender.
        if (oldSyslog == newSyslogConfig) {
            return;
        }
        
        LOG.debug(STRINGS[4], newSyslogConfig);
        
        // Syslog removed: stop and detach any existing appender, then record the absence.
        if (newSyslogConfig == null) {
            LOG.debug(STRINGS[5]);
            
            if (this.syslogAppender == null) {
                this.syslogSettings = newSyslogConfig;
                return;
            }
            
            this.syslogAppender.stop();
            this.logger.detachAppender(this.syslogAppender);
            this.syslogSettings = newSyslogConfig;
            
            return;
        }
        
        LOG.debug(STRINGS[7], newSyslogConfig.getTransport(), newSyslogConfig.getHost(), newSyslogConfig.getPort());
        
        // The old appender is stopped and detached before its replacement is attached, so events
        // do not go to both.
        if (this.syslogAppender != null) {
            this.syslogAppender.stop();
            this.logger.detachAppender(this.syslogAppender);
        }
        
        // Uses the current zone, which the zone step above may already have updated.
        final String consolePattern = String.format(datePattern, ZoneId.of(this.zoneId, ZoneId.SHORT_IDS).getId(), defaultZone);
        
        this.syslogAppender = new SyslogAppender<>();
        this.syslogAppender.setContext(this.loggerContext);
        this.syslogAppender.setPattern(consolePattern);
        this.syslogAppender.setSyslogHost(newSyslogConfig.getHost());
        this.syslogAppender.setSyslogPort(newSyslogConfig.getPort());
        this.syslogAppender.setAsync(newSyslogConfig.getTransport());
        this.syslogAppender.setFacility(newSyslogConfig.getFacility());
        this.syslogAppender.start();
        
        this.logger.addAppender(this.syslogAppender);
        
        this.syslogSettings = newSyslogConfig;
    }

}
