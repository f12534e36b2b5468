/*
 * Converts HTTP trust configuration (HttpTrust) into an editable form that holds PEM strings, and
 * converts that form back. fromConfiguration encodes each configured certificate to PEM and also
 * builds CertificateInfo summaries. toConfiguration parses the PEM strings back into Certificate
 * objects and ignores certificateObjects. The class-level check runs in HttpsTrustGroup, while the
 * NotNull check on the list and the PEM check on each entry run in CertificateRequiredGroup.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.validation.PemCertificate;
import com.zenmetor.ubiquitous.config.dto.validation.CertificateSettingsValid;
import com.zenmetor.ubiquitous.config.dto.group.HttpsTrustGroup;
import com.zenmetor.ubiquitous.config.dto.group.CertificateRequiredGroup;
import com.zenmetor.ubiquitous.config.HttpTrust;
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

@CertificateSettingsValid(
    groups = HttpsTrustGroup.class
)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class CertificateSettings implements Configurable {

    /**
     * Use system certificates.
     */
    public boolean useSystemCertificates;

    /**
     * Certificates
     */
    @NotNull(
        message = "Certificates are required",
        groups = CertificateRequiredGroup.class
    )
    public List<
        @PemCertificate(
            message = "Certificate must be a valid X.509 PEM certificate", groups = CertificateRequiredGroup.class
        )
        String
    > certificates;

    /**
     * Defaults to trusting system certificates with no extra ones. fromConfiguration starts from
     * this constructor and then overwrites both fields.
     */
    public CertificateSettings() {
        this.useSystemCertificates = true;
        this.certificates = List.<String>of();
    }

    /**
     * Jackson builds instances through this constructor. A missing certificates property arrives
     * as null, which the NotNull check in CertificateRequiredGroup reports.
     */
    @JsonCreator
    public CertificateSettings(
        @JsonProperty("useSystemCertificates") boolean useSystemCertificates,
        @JsonProperty("certificates") List<String> certificates
    ) {
        this.useSystemCertificates = useSystemCertificates;
        this.certificates = certificates;
    }

    public static CertificateSettings fromConfiguration(HttpTrust trust, Instant now, TimeZone tz) {
        // A null trust gives the same result as the no-argument constructor: system certificates
        // on, no certificates, and an empty certificateObjects.
        if (trust == null) {
            return new CertificateSettings(true, List.of());
        }

        CertificateSettings result = new CertificateSettings();

        result.useSystemCertificates = trust.isUseSystemCertificates();
        // PEM strings keep the order of trust.getCertificates(), so index i here matches index i
        // in certificateObjects.
        result.certificates = trust.getCertificates().stream()
            .map(cert -> {
                try {
                    return new PemCertificateEncoder().encode(cert);
                } catch (CertificateException e) {
                    // CertificateException is checked and cannot leave the lambda, so it is
                    // wrapped. A single certificate that fails to encode aborts the whole
                    // conversion.
                    throw new RuntimeException(e);
                }
            })
            .collect(Collectors.toList());
        // Casts every certificate to X509Certificate, so a certificate of any other type throws
        // ClassCastException here. The resulting list is unmodifiable.
        result.certificateObjects = trust.getCertificates().stream()
            .map(cert -> (X509Certificate)cert)
            .map(cert -> CertificateInfo.fromX509Certificate(cert, now, tz))
            .toList();

        return result;
    }

    public HttpTrust toConfiguration() {
        // One PEM string may hold several certificates. parseCertificates returns a collection for
        // each string and flatMap joins them in order, so strings holding one and three
        // certificates give four entries.
        List<Certificate> certificates = this.certificates.stream().map(pem -> {
            try {
                return new CertificateParser().parseCertificates(pem);
            } catch (CertificateException e) {
                throw new RuntimeException(e);
            }
        })
        .flatMap(Collection::stream)
        .collect(Collectors.toList());

        return new HttpTrust(this.useSystemCertificates, certificates);
    }

    /**
     * CertificateInfo summaries for display. The list is empty unless fromConfiguration filled it.
     */
    public List<CertificateInfo> certificateObjects = List.of();

}
