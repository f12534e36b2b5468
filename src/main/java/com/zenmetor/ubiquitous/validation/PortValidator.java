package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.PortValid;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * A TCP/UDP port, 1 to 65535. Null passes: the forms then use their default port.
 */
public class PortValidator implements ConstraintValidator<PortValid, Integer> {

    @Override
    public boolean isValid(Integer value, ConstraintValidatorContext context) {
        return value == null || (value >= 1 && value <= 65535);
    }
}
