/*
 * Keeps one UbiquitousConfig both in memory and in the state file. A change is written to disk
 * before the in-memory copy is replaced, and listeners are told afterwards. Startup must follow a
 * fixed order: the properties are read and the key is settled (decoded, or drawn and stored at
 * once) before the state file is read, because both the reader and the writer take that key.
 * getData and setData move the configuration under a key drawn for that copy alone, so an export
 * never carries the store's own key. An import goes through setSettings like any other change.
 */
package com.zenmetor.ubiquitous;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.SettingsListener;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.config.ByteConfigReader;
import com.zenmetor.ubiquitous.config.ByteConfigWriter;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * The {@link SettingsStore} of the server. The configuration is kept as XML in the state file, its secrets
 * encrypted under a 32-byte key kept in the properties file. On the first run (no key, no state file)
 * the key is drawn from the random source and the supplied default is stored. The raw data is the
 * configuration as a {@link ConfigurationPayload}: its XML with the key of its secrets, drawn for each copy.
 */
final class ServerStateFactory implements SettingsStore {
    private static final String SECRET_PROPERTY = "configurationSecret";
    /**
     * The same length serves the stored key and each export key; 32 bytes encode to 44 Base64
     * characters.
     */
    private static final int SECRET_LENGTH = 32;

    private final Path propertiesFile;
    private final Path stateFile;
    private final ByteSink random;
    private final Properties properties = new Properties();
    /**
     * Copy-on-write, so listeners can be added or removed while setSettings iterates; each pass
     * sees a snapshot.
     */
    private final List<SettingsListener> listeners = new CopyOnWriteArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Fixed for the life of this instance; every write of the state file uses it.
     */
    private final byte[] secret;
    /**
     * Guarded by this instance's lock, and replaced only after a successful write.
     */
    private UbiquitousConfig config;

    ServerStateFactory(File propertiesFile, File stateFile, Supplier<UbiquitousConfig> defaults, ByteSink random)
            throws IOException, ConfigurationException {
        this.propertiesFile = propertiesFile.toPath();
        this.stateFile = stateFile.toPath();
        this.random = random;

        // A missing properties file leaves the properties empty, so a new key is created below.
        if (Files.exists(this.propertiesFile)) {
            try (InputStream in = Files.newInputStream(this.propertiesFile)) {
                properties.load(in);
            }
        }
        String encodedSecret = properties.getProperty(SECRET_PROPERTY);
        if (encodedSecret == null) {
            secret = new byte[SECRET_LENGTH];
            // All 32 bytes are drawn from the random source, and the Base64 form is stored before
            // any state is written under the key.
            random.nextBytes(secret);
            properties.setProperty(SECRET_PROPERTY, Base64.getEncoder().encodeToString(secret));
            // Rewrites the whole properties file, keeping any other properties that were loaded.
            storeProperties();
        } else {
            // trim drops stray whitespace around the stored value; text that is not Base64 makes
            // the decoder throw IllegalArgumentException.
            secret = Base64.getDecoder().decode(encodedSecret.trim());
        }

        if (Files.exists(this.stateFile)) {
            try (InputStream in = Files.newInputStream(this.stateFile)) {
                // The reader takes the key to decrypt the secrets held in the XML.
                config = new ByteConfigReader(random, secret).readConfig(in);
            }
        } else {
            // Defaults are written at once, so the next start reads them from the state file under
            // the same key.
            config = defaults.get();
            writeState(config);
        }
    }

    @Override
    public synchronized UbiquitousConfig getSettings() {
        // Synchronized, so a reader sees the config last stored under the same lock.
        return config;
    }

    @Override
    public void setSettings(UbiquitousConfig profile) throws ConfigurationException {
        synchronized (this) {
            // Written first. If writing fails, the ConfigurationException propagates, config keeps
            // its old value and no listener runs.
            writeState(profile);
            config = profile;
        }
        // Listeners run outside the lock, so they do not block getSettings, and each receives the
        // profile just stored.
        for (SettingsListener listener : listeners) {
            listener.onChange(profile);
        }
    }

    @Override
    public byte[] getData() {
        var payloadSecret = new byte[SECRET_LENGTH];
        // A new key for each export, so two calls give different payloads for the same
        // configuration.
        random.nextBytes(payloadSecret);
        var buffer = new ByteArrayOutputStream();
        try {
            // getSettings holds the lock only for the read; serialization then works on that
            // config without the lock.
            new ByteConfigWriter(random, payloadSecret).writeConfig(getSettings(), buffer);
            return mapper.writeValueAsBytes(new ConfigurationPayload(ConfigurationPayload.CURRENT_VERSION,
                    buffer.toString(StandardCharsets.UTF_8), Base64.getEncoder().encodeToString(payloadSecret)));
        } catch (ConfigurationException | IOException e) {
            // Either checked failure is rethrown as IllegalStateException, with the cause kept.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setData(byte[] data) {
        try {
            var payload = mapper.readValue(data, ConfigurationPayload.class);
            // Another version is refused with IllegalArgumentException before anything is decoded
            // or stored.
            if (payload.version != ConfigurationPayload.CURRENT_VERSION) {
                throw new IllegalArgumentException("unsupported configuration version " + payload.version);
            }
            // The key travels inside the payload; bad Base64 here throws IllegalArgumentException
            // directly.
            var payloadSecret = Base64.getDecoder().decode(payload.configurationSecret);
            // setSettings re-encrypts the imported configuration under the store's own key, writes
            // it and notifies the listeners.
            setSettings(new ByteConfigReader(random, payloadSecret).readConfig(
                    new ByteArrayInputStream(payload.configuration.getBytes(StandardCharsets.UTF_8))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ConfigurationException e) {
            // A ConfigurationException becomes IllegalArgumentException, whether it comes from
            // reading the XML or from writing the state.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void addListener(SettingsListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SettingsListener listener) {
        listeners.remove(listener);
    }

    private void writeState(UbiquitousConfig state) throws ConfigurationException {
        var buffer = new ByteArrayOutputStream();
        // The config is serialized into memory first, so a ConfigurationException from the writer
        // leaves the state file as it was.
        new ByteConfigWriter(random, secret).writeConfig(state, buffer);
        try {
            // Files.write truncates the file and writes the new content in one call.
            Files.write(stateFile, buffer.toByteArray());
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }

    private void storeProperties() throws IOException {
        // newOutputStream truncates the file, so the whole property set is written each time.
        try (OutputStream out = Files.newOutputStream(propertiesFile)) {
            properties.store(out, null);
        }
    }
}
