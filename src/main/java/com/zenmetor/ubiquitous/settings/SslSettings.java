/*
 * Form for certificates and a key; certificates must be a non-null list of PEM X.509 strings under
 * the certificate group, while key and certificateObjects have no checks and certificateObjects
 * starts as null.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.validation.PemCertificate;
import com.zenmetor.ubiquitous.config.dto.group.CertificateValidation;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public class SslSettings implements Configurable {
    @NotNull(message = "Certificates required", groups = CertificateValidation.class)
    public List<@PemCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = CertificateValidation.class) String> certificates = List.of();

    public String key;

    public List<CertificateInfo> certificateObjects;
}
