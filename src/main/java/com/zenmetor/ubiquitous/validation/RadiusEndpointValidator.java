/*
 * Validates RADIUS client settings for new or edited endpoints. It requires ValidatorRunner to
 * report configurations, at least one of the UDP or TLS transports, and a non-empty UDP secret
 * when UDP is set and the endpoint being edited has no stored secret. The first failing check
 * returns with a violation whose template and property name come by index from MESSAGES.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.ValidRadiusEndpoint;
import com.zenmetor.ubiquitous.settings.RadiusClientSettings;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class RadiusEndpointValidator implements ConstraintValidator<ValidRadiusEndpoint, RadiusClientSettings> {

    /**
     * Null for new endpoints; when set, a stored client secret lets an update omit the UDP secret.
     */
    private final RadiusEndpoint existingRadiusEndpointConfiguration;
    private static final String[] MESSAGES;

    // Decodes the message templates and property names used below.
    static {
        // Four slots, each read by isValid at index 0 to 3.
        String[] strings = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char partLength = '\u0012';
        int position = -1;
        int blobKey = 13;
        boolean lastBlob = false;
        while (true) {
            char[] chars = encoded.substring(++position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 88;
                        break;
                    case 5:
                        mask = 25;
                        break;
                    default:
                        mask = 33;
                        break;
                }
                // Each char is XORed with blobKey combined with a mask cycling over seven values
                // by position.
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
            partLength = '?';
            position = -1;
            blobKey = 50;
        }
        MESSAGES = strings;
    }

    /**
     * For new RADIUS endpoints.
     */
    public RadiusEndpointValidator () {
        existingRadiusEndpointConfiguration = null;
    }

    /**
     * For editing/updating existing RADIUS endpoints.
     * @param existingRadiusEndpointConfiguration The configuration being updated.
     */
    public RadiusEndpointValidator (RadiusEndpoint existingRadiusEndpointConfiguration) {
        this.existingRadiusEndpointConfiguration = existingRadiusEndpointConfiguration;
    }

    @Override
    public boolean isValid(RadiusClientSettings value, ConstraintValidatorContext context) {
        // Without configurations this always fails; the default violation is left enabled here, so
        // it is reported alongside the MESSAGES[2] one.
        if (ValidatorRunner.getConfigurations() == null) {
            context.buildConstraintViolationWithTemplate(MESSAGES[2])
                .addPropertyNode(MESSAGES[1])
                .addConstraintViolation();
            return false;
        }
        // && binds tighter than ||, so this fails when transports is null or when both udp and tls
        // are null; TLS alone, for example, passes.
        if (value.transports == null || value.transports.udp == null && value.transports.tls == null) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(MESSAGES[2])
                .addPropertyNode(MESSAGES[1])
                .addConstraintViolation();
            return false;
        }

        // Only an edit whose existing client already has a secret counts; new endpoints never do.
        boolean hasExistingSecret = this.existingRadiusEndpointConfiguration != null
            && this.existingRadiusEndpointConfiguration.getClient().getSecret() != null;
        // An empty UDP secret counts as missing; for a new endpoint with udp set and secret "",
        // this returns false, while a TLS-only endpoint skips the check entirely.
        if (!hasExistingSecret && value.transports.udp != null && (value.transports.udp.secret == null || value.transports.udp.secret.isEmpty())) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(MESSAGES[0])
                .addPropertyNode(MESSAGES[3])
                .addConstraintViolation();
            return false;
        }

        return true;
    }
}
