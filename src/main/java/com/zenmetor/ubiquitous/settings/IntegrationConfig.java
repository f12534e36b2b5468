/*
 * Settings for one application integration: a lowercase hex id, an alphanumeric API key, a request
 * timeout and a RADIUS attribute name, all checked in the ApplicationValidation group, plus
 * display fields with no constraints. The class-level @ApplicationConstraint runs only in
 * ApplicationCreateValidation. Two default attribute-name constants are filled by the static
 * initializer when the class loads.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.config.dto.validation.ApplicationConstraint;
import com.zenmetor.ubiquitous.config.dto.validation.RadiusAttributeValid;
import com.zenmetor.ubiquitous.config.dto.group.ApplicationCreateValidation;
import com.zenmetor.ubiquitous.config.dto.group.ApplicationValidation;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

@ApplicationConstraint(groups = ApplicationCreateValidation.class)
public class IntegrationConfig implements Configurable {
    public static final String DEFAULT_RADIUS_ATTRIBUTE_NAME;
    public static final String DEFAULT_RADIUS_ATTRIBUTE_NAME_PALOALTO;
    /**
     * Default of 60, inside the 5 to 300 range checked on requestTimeout below.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 60;

    static {
        // Decodes the default attribute names from length-prefixed XOR-masked chunks
        String[] decoded = new String[2];
        // Each decoded chunk fills the next slot of decoded, in the order the chunks are stored.
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first chunk is 18 characters long; each later chunk's length is read from the single
        // character that follows the previous chunk.
        int chunkLength = 18;
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk
        // and step past the length character later: after the first chunk position is 18, the
        // length is read there, and the next chunk starts at 19.
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats every seven characters by the index within the chunk, so index
                // 7 uses the same mask as index 0.
                switch (index % 7) {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 56;
                        break;
                    case 5:
                        mask = 43;
                        break;
                    default:
                        mask = 84;
                        break;
                }
                // XOR is its own inverse, so applying the same key again would restore the stored
                // character.
                chars[index] = (char) (chars[index] ^ (62 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // The loop ends once the position after a chunk reaches or passes the end of the
            // encoded text.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else {
                break;
            }
        }
        // Chunk order fixes the assignment: the first decoded string becomes
        // DEFAULT_RADIUS_ATTRIBUTE_NAME, the second DEFAULT_RADIUS_ATTRIBUTE_NAME_PALOALTO.
        DEFAULT_RADIUS_ATTRIBUTE_NAME_PALOALTO = decoded[1];
        DEFAULT_RADIUS_ATTRIBUTE_NAME = decoded[0];
    }

    @NotNull(message = "Id is required", groups = ApplicationValidation.class)
    @Pattern(regexp = "[0-9a-f]{40}", message = "Id is invalid", groups = ApplicationValidation.class)
    public String id;

    @NotNull(message = "API key is required", groups = ApplicationValidation.class)
    @Pattern(regexp = "[0-9A-Za-z]{64}", message = "API key is invalid", groups = ApplicationValidation.class)
    public String apiKey;

    @NotNull(message = "Request timeout is required", groups = ApplicationValidation.class)
    @Min(value = 5, message = "The request timeout should not be less than 5 seconds", groups = ApplicationValidation.class)
    @Max(value = 300, message = "The request timeout should not be greater than 300 seconds", groups = ApplicationValidation.class)
    public Integer requestTimeout;

    @RadiusAttributeValid(message = "IP Address RADIUS Attribute Name is not a valid attribute", groups = ApplicationValidation.class)
    public String radiusIpAddressAttributeName;

    public String name;
    public String type;

    public String typeDisplayName;

    @JsonInclude
    public String typeIconImage;

    public ApplicationSummary domain;

    public String docUrl;

    public String docMessage;
}
