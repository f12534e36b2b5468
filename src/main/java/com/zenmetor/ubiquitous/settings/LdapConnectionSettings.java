/*
 * Editable settings for one LDAP endpoint: host, an optional port and an encryption choice.
 * fromConfiguration copies an LdapConnectionConfig and delegates the encryption part to
 * EncryptionSettings. toConfiguration rebuilds the config and fills a missing port from the
 * encryption type. Every check applies in both DirectoryGroup and ConnectionGroup.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.validation.HostnameValid;
import com.zenmetor.ubiquitous.config.dto.validation.PortValid;
import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.config.LdapConnectionConfig;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class LdapConnectionSettings implements Configurable {
    /**
     * Fallback ports used by toConfiguration when port is null: 636 for SslEncryption, and 389 for
     * every other choice, StartTlsEncryption included.
     */
    private static final int DEFAULT_PORT = 389;
    private static final int DEFAULT_SSL_PORT = 636;

    @NotBlank(
        message = "Host is required",
        groups = { DirectoryGroup.class, ConnectionGroup.class }
    )
    @HostnameValid(
        message = "Host must be a valid hostname or IPv4 address",
        groups = { DirectoryGroup.class, ConnectionGroup.class }
    )
    public String host;

    @PortValid(
        message = "Port must be a valid number",
        groups = { DirectoryGroup.class, ConnectionGroup.class }
    )
    public Integer port;

    /**
     * Valid cascades validation into the chosen subclass, so its NotNull and PEM checks run in the
     * same groups.
     */
    @NotNull(
        message = "Connection encryption is required",
        groups = { DirectoryGroup.class, ConnectionGroup.class }
    )
    @Valid
    public EncryptionSettings encryption;

    /**
     * endpoint must not be null. now and tz are only passed on to build certificate summaries.
     */
    public static LdapConnectionSettings fromConfiguration(LdapConnectionConfig endpoint, Instant now, TimeZone tz) {
        LdapConnectionSettings result = new LdapConnectionSettings();

        result.host = endpoint.getHost();
        result.port = endpoint.getPort();
        result.encryption = EncryptionSettings.fromConfiguration(endpoint.getEncryption(), now, tz);

        return result;
    }

    /**
     * Examples: a null port with SslEncryption gives 636, a null port with NoEncryption gives 389,
     * and a port of 10389 stays 10389. encryption must be set, because its toConfiguration is
     * called.
     */
    public LdapConnectionConfig toConfiguration() {
        return new LdapConnectionConfig(
            host,
            port != null ? port :
                encryption instanceof SslEncryption ?
                    DEFAULT_SSL_PORT :
                    DEFAULT_PORT,
            encryption.toConfiguration()
        );
    }
}
