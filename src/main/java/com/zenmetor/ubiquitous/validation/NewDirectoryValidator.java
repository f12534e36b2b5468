package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.certificate.CertificateParser;
import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.config.dto.validation.ValidTlsTransport;
import com.zenmetor.ubiquitous.settings.TlsTransport;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The client key of a RADIUS-over-TLS directory: when given, it must be a PEM private key that belongs to the client
 * certificate. Left out, the stored key is kept (TlsTransport.toExistingConfiguration).
 */
public class NewDirectoryValidator implements ConstraintValidator<ValidTlsTransport, TlsTransport> {

    @Override
    public boolean isValid(TlsTransport value, ConstraintValidatorContext context) {
        if (value.clientKey == null) {
            return true;
        }
        final PrivateKey key;
        try {
            key = new CertificateParser().decodePrivateKey(value.clientKey);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return violation(context, "Client key must be a valid PEM private key");
        }
        final List<X509Certificate> certificates;
        try {
            certificates = CertificateUtil.decodeCertificates(value.clientCertificates);
        } catch (RuntimeException | GeneralSecurityException e) {
            // the certificates themselves are reported by @PemCertificate
            return true;
        }
        try {
            if (certificates.isEmpty() || CertificateUtil.signatureMatches(certificates, key)) {
                return true;
            }
        } catch (GeneralSecurityException e) {
            // a key that cannot sign for the certificate does not belong to it
        }
        return violation(context, "Client key does not match the client certificate");
    }

    private static boolean violation(ConstraintValidatorContext context, String message) {
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addPropertyNode("clientKey").addConstraintViolation();
        return false;
    }
}
