package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.HostnameValid;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Pattern;

/**
 * A host name (RFC 1123 labels) or a dotted IPv4 address. Null is left to @NotNull/@NotBlank.
 */
public class HostnameValidator implements ConstraintValidator<HostnameValid, String> {
    private static final Pattern NUMERIC = Pattern.compile("[0-9.]+");
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }
        if (NUMERIC.matcher(value).matches()) {
            return Ipv4AddressValidator.range(value) != null;
        }
        if (value.isEmpty() || value.length() > 253) {
            return false;
        }
        for (String label : value.split("\\.", -1)) {
            if (!LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }
}
