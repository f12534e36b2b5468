package com.zenmetor.ubiquitous.logging;

import com.zenmetor.ubiquitous.ConfigurationPayload;
import com.zenmetor.ubiquitous.appliance.SettingsListener;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the settings store's raw data (a {@link ConfigurationPayload}: the configuration XML and the key
 * of its encrypted secrets) between the store and the state directory. At start a payload left in
 * {@link #IMPORT_FILE} is imported into the store and removed; the current configuration is written to
 * {@link #EXPORT_FILE}, and written again on every change.
 */
public final class StateImporter implements SettingsListener {

    public static final String IMPORT_FILE = "import.json";
    public static final String EXPORT_FILE = "state.json";

    private static final Logger LOG = LoggerFactory.getLogger(StateImporter.class);

    private final Path stateDir;
    private final SettingsStore settingsProvider;

    public StateImporter(final Path stateDir, final SettingsStore settingsProvider) {
        this.stateDir = stateDir;
        this.settingsProvider = settingsProvider;
    }

    public synchronized void importState() {
        final Path source = this.stateDir.resolve(IMPORT_FILE);
        if (Files.exists(source)) {
            try {
                this.settingsProvider.setData(Files.readAllBytes(source));
                Files.delete(source);
                LOG.info("Imported the configuration from {}", source);
            } catch (IOException | RuntimeException e) {
                LOG.warn("Could not import the configuration from {}", source, e);
            }
        }
        exportState();
    }

    @Override
    public synchronized void onChange(final UbiquitousConfig config) {
        exportState();
    }

    private void exportState() {
        final Path target = this.stateDir.resolve(EXPORT_FILE);
        try {
            Files.write(target, this.settingsProvider.getData());
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not write the configuration to {}", target, e);
        }
    }
}
