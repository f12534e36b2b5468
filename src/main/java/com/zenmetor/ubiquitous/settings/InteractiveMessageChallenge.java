/*
 * Holds the two-message interactive challenge settings and converts them to and from
 * DetailedMessage. When read, the message text is copied straight from the config. When written
 * back, a null message is replaced by a built-in default that is decoded once at class load.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.AuthenticationMode;
import com.zenmetor.ubiquitous.config.DetailedMessage;
import com.zenmetor.ubiquitous.config.dto.group.ApplicationValidation;
import com.zenmetor.ubiquitous.config.dto.group.ChallengeValidation;

import jakarta.validation.constraints.Pattern;

public class InteractiveMessageChallenge extends ChallengeMethod {
    private static final String[] defaultMessages;

    private static final String DEFAULT_PRIMARY_MESSAGE;
    private static final String DEFAULT_SECONDARY_MESSAGE;

    static {
        // Decodes the XOR-encoded, length-prefixed string constants
        int[] table = { 35, 103, 54, 70, 63, 76, 57 };
        String[] decoded = new String[4];
        int count = 0;
        String[] packedParts = { "", "" };
        int[] firstChunkLengths = { 'L', '\u0011' };
        int[] keys = { 57, 38 };
        // Each packed part is split into chunks. The first chunk's length comes from
        // firstChunkLengths, and each later chunk is preceded by one char holding its length. Each
        // char of a chunk is XORed with the part's key combined with table, cycling every 7
        // positions, and the results are stored in order into decoded.
        for (int part = 0; part < packedParts.length; part++) {
            String packed = packedParts[part];
            int packedLength = packed.length();
            int chunkLength = firstChunkLengths[part];
            int key = keys[part];
            int offset = 0;
            while (true) {
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                int index = 0;
                do {
                    chars[index] = (char) (chars[index] ^ (key ^ table[index % 7]));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                offset += chunkLength;
                if (offset >= packedLength)
                    break;
                // Reads the next chunk's length from the separator char, then steps past that
                // char.
                chunkLength = packed.charAt(offset);
                offset++;
            }
        }
        defaultMessages = decoded;
        DEFAULT_PRIMARY_MESSAGE = defaultMessages[3];
        DEFAULT_SECONDARY_MESSAGE = defaultMessages[2];
    }

    /**
     * The whole value must contain a non-whitespace char, and since . excludes line terminators,
     * text containing a newline does not match. Under Bean Validation a null value passes, and
     * toConfiguration fills that case with a default.
     */
    @Pattern(regexp = ".*\\S+.*", message = "Primary challenge message is required", groups = { ChallengeValidation.class, ApplicationValidation.class })
    public String primaryMessage;

    @Pattern(regexp = ".*\\S+.*", message = "Secondary challenge message is required", groups = { ChallengeValidation.class, ApplicationValidation.class })
    public String secondaryMessage;

    public static InteractiveMessageChallenge fromConfiguration(DetailedMessage message) {
        InteractiveMessageChallenge challenge = new InteractiveMessageChallenge();

        challenge.primaryMessage = message.getPrimaryMessage();
        challenge.secondaryMessage = message.getSecondaryMessage();

        return challenge;
    }

    @Override
    public AuthenticationMode toConfiguration() {
        String primaryMessage = this.primaryMessage;

        // The defaults come from the first two decoded entries.
        if (primaryMessage == null)
            primaryMessage = defaultMessages[0];

        String secondaryMessage = this.secondaryMessage;

        if (secondaryMessage == null)
            secondaryMessage = defaultMessages[1];

        return new DetailedMessage(primaryMessage, secondaryMessage);
    }
}
