package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.Endpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.dto.validation.ValidRadiusServerName;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Objects;

/**
 * An endpoint name must not be taken by another endpoint (the one being renamed or updated excepted). A missing or
 * blank name passes: a unique name is generated then.
 */
public class LdapConstraintValidator implements ConstraintValidator<ValidRadiusServerName, String> {
    private final UbiquitousConfig configuration;
    private final Endpoint existingEndpoint;

    public LdapConstraintValidator(UbiquitousConfig configuration) {
        this.configuration = Objects.requireNonNull(configuration);
        this.existingEndpoint = null;
    }

    public LdapConstraintValidator(UbiquitousConfig configuration, Endpoint existingEndpoint) {
        this.configuration = Objects.requireNonNull(configuration);
        this.existingEndpoint = Objects.requireNonNull(existingEndpoint);
    }

    @Override
    public boolean isValid(String name, ConstraintValidatorContext context) {
        if (name == null || name.isBlank()) {
            return true;
        }
        return configuration.getEndpoints().stream()
            .filter(endpoint -> existingEndpoint == null || !endpoint.getId().equals(existingEndpoint.getId()))
            .noneMatch(endpoint -> name.strip().equalsIgnoreCase(endpoint.getName()));
    }
}
