/*
 * Validates strings under the PemCertificate constraint by trying to parse them with
 * CertificateParser; the value passes when parsing throws neither IllegalArgumentException nor
 * CertificateException.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.PemCertificate;
import com.zenmetor.ubiquitous.certificate.CertificateParser;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.security.cert.CertificateException;

public class CertificateValidator implements ConstraintValidator<PemCertificate, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // With no configurations reported by ValidatorRunner every value passes, null included;
        // the null check only applies after this.
        if (ValidatorRunner.getConfigurations() == null) {
            return true;
        }
        if (value == null) {
            return false;
        }

        try {
            (new CertificateParser()).parseCertificate(value);
        } catch (IllegalArgumentException | CertificateException e) {
            return false;
        }

        return true;
    }

}
