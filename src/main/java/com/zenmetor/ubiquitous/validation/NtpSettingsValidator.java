package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.ValidateWhenEnabled;
import com.zenmetor.ubiquitous.settings.NtpSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Enabled time synchronisation needs at least one server.
 */
public class NtpSettingsValidator implements ConstraintValidator<ValidateWhenEnabled, NtpSettings> {

    @Override
    public boolean isValid(NtpSettings value, ConstraintValidatorContext context) {
        if (!Boolean.TRUE.equals(value.enabled) || (value.servers != null && !value.servers.isEmpty())) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(context.getDefaultConstraintMessageTemplate())
            .addPropertyNode("servers")
            .addConstraintViolation();
        return false;
    }
}
