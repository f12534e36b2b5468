/*
 * Validates an LDAP failover form against the loaded configuration in stages, returning at the
 * first stage that fails and attaching each message to one or both id properties. The constructor
 * chosen fixes the last stage: without an existing directory that stage always passes, and with
 * one it passes only for a FileEntry.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.FileEntry;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.dto.validation.ValidLdapFailover;
import com.zenmetor.ubiquitous.settings.LdapFailoverDirectory;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An LDAP failover pair: both directories exist, are LDAP directories and are not the same one; an existing directory
 * being updated must already be an LDAP failover pair. The LDAP counterpart of {@link DirectoryPairValidator}.
 */
public class DirectorySettingsValidator implements ConstraintValidator<ValidLdapFailover, LdapFailoverDirectory> {
    /**
     * Property names that the violations are attached to.
     */
    private static final String PRIMARY = "primaryDirectoryId";
    private static final String FALLBACK = "fallbackDirectoryId";

    private final UbiquitousConfig configuration;
    private final Directory existingDirectoryConfiguration;

    /**
     * Create case: the final stage always passes.
     */
    public DirectorySettingsValidator(UbiquitousConfig configuration) {
        this.configuration = Objects.requireNonNull(configuration);
        this.existingDirectoryConfiguration = null;
    }

    /**
     * Update case; a null existing directory is rejected at once.
     */
    public DirectorySettingsValidator(UbiquitousConfig configuration, Directory existingDirectory) {
        this.configuration = Objects.requireNonNull(configuration);
        this.existingDirectoryConfiguration = Objects.requireNonNull(existingDirectory);
    }

    @Override
    public boolean isValid(LdapFailoverDirectory value, ConstraintValidatorContext context) {
        Optional<Directory> primary = configuration.findDirectory(value.primaryDirectoryId);
        Optional<Directory> fallback = configuration.findDirectory(value.fallbackDirectoryId);
        // Turns off the annotation's default message so only the specific messages below are
        // reported.
        context.disableDefaultConstraintViolation();
        // Both lookups are reported before returning; for example, an unknown primary with a known
        // fallback gives a single violation on primaryDirectoryId.
        if (primary.isEmpty() || fallback.isEmpty()) {
            if (primary.isEmpty()) {
                violation(context, "Primary Directory does not exist", PRIMARY);
            }
            if (fallback.isEmpty()) {
                violation(context, "Fallback Directory does not exist", FALLBACK);
            }
            return false;
        }
        // Checking goes on only when both are DirectoryConfig instances; otherwise both properties
        // get the same message.
        if (!(primary.get() instanceof DirectoryConfig && fallback.get() instanceof DirectoryConfig)) {
            List.of(PRIMARY, FALLBACK).forEach(property -> violation(context, "Directories must be LDAP directories", property));
            return false;
        }
        // Reached only when both ids resolved to LDAP directories, so one LDAP directory given
        // twice fails here rather than in an earlier stage.
        if (value.primaryDirectoryId.equals(value.fallbackDirectoryId)) {
            List.of(PRIMARY, FALLBACK).forEach(property -> violation(context, "Primary and Fallback Directory must be different", property));
            return false;
        }
        // The update case passes only when the existing directory is a FileEntry.
        if (existingDirectoryConfiguration == null || existingDirectoryConfiguration instanceof FileEntry) {
            return true;
        }
        List.of(PRIMARY, FALLBACK).forEach(property -> violation(context, "The directory is not an LDAP failover directory", property));
        return false;
    }

    private static void violation(ConstraintValidatorContext context, String message, String property) {
        context.buildConstraintViolationWithTemplate(message).addPropertyNode(property).addConstraintViolation();
    }
}
