/*
 * Abstract base for the encryption choice of a connection. In JSON, the type property (NONE, SSL
 * or STARTTLS) selects the subclass. fromConfiguration picks the subclass from the runtime type of
 * an Encryption configuration, and each subclass turns itself back into an Encryption through
 * toConfiguration.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.CertificateTrust;
import com.zenmetor.ubiquitous.config.CertificateTrustBase;
import com.zenmetor.ubiquitous.config.Encryption;
import com.zenmetor.ubiquitous.config.NoCertificates;

import java.time.Instant;
import java.util.TimeZone;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type"
)
@JsonSubTypes({
    @JsonSubTypes.Type(value = NoEncryption.class, name = "NONE"),
    @JsonSubTypes.Type(value = SslEncryption.class, name = "SSL"),
    @JsonSubTypes.Type(value = StartTlsEncryption.class, name = "STARTTLS")
})
public abstract class EncryptionSettings implements Configurable {

    // The checks run in order and the first match wins, so an object that is both a
    // CertificateTrust and a CertificateTrustBase becomes SslEncryption. A null configuration
    // matches no instanceof test and, like any other type, reaches the IllegalArgumentException.
    public static EncryptionSettings fromConfiguration(Encryption configuration, Instant now, TimeZone tz) {
        if (configuration instanceof NoCertificates) {
            return NoEncryption.fromConfiguration((NoCertificates)configuration);
        }

        if (configuration instanceof CertificateTrust) {
            return SslEncryption.fromConfiguration((CertificateTrust)configuration, now, tz);
        }

        if (configuration instanceof CertificateTrustBase) {
            return StartTlsEncryption.fromConfiguration((CertificateTrustBase)configuration, now, tz);
        }

        throw new IllegalArgumentException();
    }

    public abstract Encryption toConfiguration();
}
