/*
 * STARTTLS encryption choice with the same shape as SslEncryption: a system-certificate flag plus
 * PEM trust certificates. It converts to and from a CertificateTrustBase. fromConfiguration also
 * fills CertificateInfo summaries for display, and toConfiguration parses the PEM strings back
 * into certificates. The NotNull and PEM checks run in DirectoryGroup and ConnectionGroup.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.validation.PemCertificate;
import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.config.CertificateTrustBase;
import com.zenmetor.ubiquitous.certificate.CertificateParser;
import com.zenmetor.ubiquitous.certificate.PemCertificateEncoder;

import jakarta.validation.constraints.NotNull;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class StartTlsEncryption extends EncryptionSettings {

    @NotNull(
        message = "Uses system certificates is required",
        groups = { DirectoryGroup.class, ConnectionGroup.class }
    )
    public Boolean useSystemCertificates;

    @NotNull(
        message = "Connection encryption certificates are required",
        groups = { DirectoryGroup.class, ConnectionGroup.class }
    )
    public List<
        @PemCertificate(
            message = "Certificate must be a valid X.509 PEM certificate", groups = { DirectoryGroup.class, ConnectionGroup.class }
        )
        String
    > certificates;

    /**
     * Defaults to system certificates off and no certificates. certificateObjects remains null
     * until fromConfiguration sets it.
     */
    public StartTlsEncryption() {
        this.useSystemCertificates = false;
        this.certificates = List.<String>of();
    }

    /**
     * configuration must not be null. now and tz only shape the CertificateInfo dates.
     */
    public static StartTlsEncryption fromConfiguration(CertificateTrustBase configuration, Instant now, TimeZone tz) {
        StartTlsEncryption result = new StartTlsEncryption();

        // The CertificateTrustBase enabled flag becomes useSystemCertificates.
        result.useSystemCertificates = configuration.isEnabled();
        result.certificates = configuration.getCertificates().stream()
            .map(cert -> {
                try {
                    return new PemCertificateEncoder().encode(cert);
                } catch (CertificateException e) {
                    // The checked exception is wrapped so the lambda compiles. A single encoding
                    // failure stops the whole conversion.
                    throw new RuntimeException(e);
                }
            })
            .collect(Collectors.toList());
        // Every certificate must be an X509Certificate, or the cast throws ClassCastException. The
        // order matches certificates.
        result.certificateObjects = configuration.getCertificates().stream()
            .map(cert -> (X509Certificate)cert)
            .map(cert -> CertificateInfo.fromX509Certificate(cert, now, tz))
            .toList();

        return result;
    }

    /**
     * Declares the narrower return type CertificateTrustBase, so callers holding a
     * StartTlsEncryption get it without a cast.
     */
    @Override
    public CertificateTrustBase toConfiguration() {
        // Several certificates in one PEM string are flattened in order. For example, strings
        // holding three and one certificates give four.
        List<Certificate> certificates = this.certificates.stream().map(pem -> {
            try {
                return new CertificateParser().parseCertificates(pem);
            } catch (CertificateException e) {
                throw new RuntimeException(e);
            }
        })
        .flatMap(Collection::stream)
        .collect(Collectors.toList());

        // Unboxing useSystemCertificates requires a non-null value, which the NotNull check
        // enforces.
        return new CertificateTrustBase(this.useSystemCertificates, certificates);
    }

    /**
     * Summaries for display, filled only by fromConfiguration and ignored on the way back.
     */
    public List<CertificateInfo> certificateObjects;
}
