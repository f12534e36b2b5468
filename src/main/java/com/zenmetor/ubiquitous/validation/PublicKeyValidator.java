/*
 * Validates strings under the ValidPemPrivateKey constraint by decoding them with
 * CertificateParser.decodePrivateKey; a value passes when decoding throws neither
 * IllegalArgumentException nor InvalidKeySpecException.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.ValidPemPrivateKey;
import com.zenmetor.ubiquitous.certificate.CertificateParser;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.security.spec.InvalidKeySpecException;

public class PublicKeyValidator implements ConstraintValidator<ValidPemPrivateKey, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Every value, null included, passes when ValidatorRunner reports no configurations.
        if (ValidatorRunner.getConfigurations() == null) {
            return true;
        }
        if (value == null) {
            return false;
        }

        // The decoded key is discarded; only whether decoding throws matters.
        try {
            (new CertificateParser()).decodePrivateKey(value);
        } catch (IllegalArgumentException | InvalidKeySpecException e) {
            return false;
        }

        return true;
    }
}
