/*
 * Validates a RADIUS failover pair by resolving its primary and fallback directory IDs against
 * UbiquitousConfig. Checks run in order and stop at the first failure: both IDs must resolve, both
 * directories must be EndpointTarget instances, the IDs must differ, and the directory being
 * updated, if any, must be an ActiveDirectoryConfiguration. Each failure replaces the default
 * message with violations attached to specific property nodes, whose templates and names are taken
 * by index from MESSAGES.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.ValidDirectoryPair;
import com.zenmetor.ubiquitous.settings.RadiusFailoverDirectory;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.ActiveDirectoryConfiguration;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class DirectoryPairValidator implements ConstraintValidator<ValidDirectoryPair, RadiusFailoverDirectory> {

    /**
     * Looked up by ID for both sides of the pair on each call.
     */
    private final UbiquitousConfig configuration;
    /**
     * Null when validating a new directory, set when one is being updated; decides the last check
     * in isValid.
     */
    private final Directory existingDirectoryConfiguration;
    private static final String[] MESSAGES;

    // Decodes the message templates and property names used below.
    static {
        // Nine slots, filled in order; isValid reads every index from 0 to 8.
        String[] strings = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char partLength = ' ';
        int position = -1;
        int blobKey = 30;
        boolean lastBlob = false;
        while (true) {
            char[] chars = encoded.substring(++position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 58;
                        break;
                    case 1:
                        mask = 13;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 92;
                        break;
                    case 4:
                        mask = 39;
                        break;
                    case 5:
                        mask = 92;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                // Each char is XORed with blobKey combined with a mask that cycles over seven
                // values by position.
                chars[index] = (char) (chars[index] ^ (blobKey ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            lastBlob = true;
            encoded = "";
            encodedLength = encoded.length();
            partLength = '\u0013';
            position = -1;
            blobKey = 92;
        }
        MESSAGES = strings;
    }

    /**
     * Without an existing directory configuration.
     * @param configuration Configuration.
     */
    public DirectoryPairValidator(UbiquitousConfig configuration) {
        // requireNonNull makes a missing configuration fail at construction rather than on the
        // first lookup.
        this.configuration = Objects.requireNonNull(configuration);
        this.existingDirectoryConfiguration = null;
    }

    /**
     * With the directory configuration being updated.
     * @param configuration Configuration.
     * @param existingDirectory The configuration being updated.
     */
    public DirectoryPairValidator(UbiquitousConfig configuration, Directory existingDirectory) {
        this.configuration = Objects.requireNonNull(configuration);
        // Unlike the first constructor, a null existing directory is rejected here, so only this
        // form enables the update check.
        this.existingDirectoryConfiguration = Objects.requireNonNull(existingDirectory);
    }

    @Override
    public boolean isValid(RadiusFailoverDirectory value, ConstraintValidatorContext context) {
        Directory[] configurations = ValidatorRunner.getConfigurations();
        Optional<Directory> primaryDirectoryOptional = this.configuration.findDirectory(value.primaryDirectoryId);
        Optional<Directory> fallbackDirectoryOptional = this.configuration.findDirectory(value.fallbackDirectoryId);
        // Without configurations from ValidatorRunner the result depends only on the primary: the
        // pair passes exactly when its primary ID does not resolve.
        if (configurations == null) {
            return primaryDirectoryOptional.isEmpty();
        }

        // Reports each missing side separately; for example, a resolvable primary with an unknown
        // fallback yields only the MESSAGES[8] violation on MESSAGES[7], and both unknown yields
        // two violations.
        if (primaryDirectoryOptional.isEmpty() || fallbackDirectoryOptional.isEmpty()) {
            context.disableDefaultConstraintViolation();
            if (primaryDirectoryOptional.isEmpty()) {
                context.buildConstraintViolationWithTemplate(MESSAGES[0])
                    .addPropertyNode(MESSAGES[3])
                    .addConstraintViolation();
            }
            if (fallbackDirectoryOptional.isEmpty()) {
                context.buildConstraintViolationWithTemplate(MESSAGES[8])
                    .addPropertyNode(MESSAGES[7])
                    .addConstraintViolation();
            }
            return false;
        }

        // If either directory is not an EndpointTarget, the same MESSAGES[4] violation is attached
        // to both property nodes, whichever side failed.
        if (!(primaryDirectoryOptional.get() instanceof EndpointTarget && fallbackDirectoryOptional.get() instanceof EndpointTarget)) {
            context.disableDefaultConstraintViolation();
            List.of(MESSAGES[2], MESSAGES[5]).forEach(key ->
                context.buildConstraintViolationWithTemplate(MESSAGES[4])
                    .addPropertyNode(key)
                    .addConstraintViolation()
            );
            return false;
        }

        // A pair naming the same directory twice is rejected on both property nodes with
        // MESSAGES[6].
        if (value.primaryDirectoryId.equals(value.fallbackDirectoryId)) {
            context.disableDefaultConstraintViolation();
            List.of(MESSAGES[2], MESSAGES[5]).forEach(key ->
                context.buildConstraintViolationWithTemplate(MESSAGES[6])
                    .addPropertyNode(key)
                    .addConstraintViolation()
            );
            return false;
        }

        // New directories, built with the one-argument constructor, and updates to an
        // ActiveDirectoryConfiguration pass; updating any other directory type fails with
        // MESSAGES[1] on both nodes.
        if (this.existingDirectoryConfiguration == null || this.existingDirectoryConfiguration instanceof ActiveDirectoryConfiguration) {
            return true;
        }

        context.disableDefaultConstraintViolation();
        List.of(MESSAGES[2], MESSAGES[5]).forEach(key ->
            context.buildConstraintViolationWithTemplate(MESSAGES[1])
                .addPropertyNode(key)
                .addConstraintViolation()
        );
        return false;
    }
}
