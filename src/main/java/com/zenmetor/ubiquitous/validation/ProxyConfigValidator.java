package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.dto.validation.ProxyConfigValid;
import com.zenmetor.ubiquitous.settings.ProxySettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * A proxy username needs a password: given with the form, or already stored with the proxy being updated
 * (ProxySettings.toExistingConfiguration keeps it).
 */
public class ProxyConfigValidator implements ConstraintValidator<ProxyConfigValid, ProxySettings> {
    private final HttpProxy existingHttpProxyConfiguration;

    public ProxyConfigValidator() {
        this(null);
    }

    public ProxyConfigValidator(HttpProxy existingHttpProxyConfiguration) {
        this.existingHttpProxyConfiguration = existingHttpProxyConfiguration;
    }

    @Override
    public boolean isValid(ProxySettings settings, ConstraintValidatorContext context) {
        if (settings.username == null || settings.password != null) {
            return true;
        }
        if (existingHttpProxyConfiguration != null && existingHttpProxyConfiguration.getPassword() != null) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(context.getDefaultConstraintMessageTemplate())
            .addPropertyNode("password")
            .addConstraintViolation();
        return false;
    }
}
