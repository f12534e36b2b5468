package com.zenmetor.ubiquitous.logging;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.zenmetor.ubiquitous.ConfigurationPayload;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.SettingsListener;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.config.ByteConfigReader;
import com.zenmetor.ubiquitous.config.ByteConfigWriter;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the configuration between the settings store and the state directory, in the form of a
 * {@link ConfigurationPayload} (the configuration XML and the key of its encrypted secrets).
 * At start a payload left in {@link #IMPORT_FILE} is imported into the store and removed; the
 * current configuration is written to {@link #EXPORT_FILE}, and written again on every change.
 */
public final class StateImporter implements SettingsListener {

    public static final String IMPORT_FILE = "import.json";
    public static final String EXPORT_FILE = "state.json";

    private static final int VERSION = 1;
    private static final int SECRET_LENGTH = 32;

    private static final Logger LOG = LoggerFactory.getLogger(StateImporter.class);

    private final Path stateDir;
    private final SettingsStore settingsProvider;
    private final ByteSink random = new SecureRandom()::nextBytes;
    private final ObjectMapper mapper = new ObjectMapper();

    public StateImporter(final Path stateDir, final SettingsStore settingsProvider) {
        this.stateDir = stateDir;
        this.settingsProvider = settingsProvider;
    }

    public synchronized void importState() {
        final Path source = this.stateDir.resolve(IMPORT_FILE);
        if (Files.exists(source)) {
            try {
                final ConfigurationPayload payload = this.mapper.readValue(source.toFile(), ConfigurationPayload.class);
                if (payload.version != VERSION) {
                    throw new IOException("unsupported state version " + payload.version);
                }
                final byte[] secret = Base64.getDecoder().decode(payload.configurationSecret);
                final UbiquitousConfig config = new ByteConfigReader(this.random, secret)
                        .readConfig(new ByteArrayInputStream(payload.configuration.getBytes(StandardCharsets.UTF_8)));
                this.settingsProvider.setSettings(config);
                Files.delete(source);
                LOG.info("Imported the configuration from {}", source);
            } catch (IOException | ConfigurationException | IllegalArgumentException e) {
                LOG.warn("Could not import the configuration from {}", source, e);
            }
        }
        exportState(this.settingsProvider.getSettings());
    }

    @Override
    public synchronized void onChange(final UbiquitousConfig config) {
        exportState(config);
    }

    private void exportState(final UbiquitousConfig config) {
        final Path target = this.stateDir.resolve(EXPORT_FILE);
        try {
            final byte[] secret = new byte[SECRET_LENGTH];
            this.random.write(secret);
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            new ByteConfigWriter(this.random, secret).writeConfig(config, buffer);
            final ConfigurationPayload payload = new ConfigurationPayload(VERSION,
                    buffer.toString(StandardCharsets.UTF_8), Base64.getEncoder().encodeToString(secret));
            this.mapper.writeValue(target.toFile(), payload);
        } catch (IOException | ConfigurationException e) {
            LOG.warn("Could not write the configuration to {}", target, e);
        }
    }
}
