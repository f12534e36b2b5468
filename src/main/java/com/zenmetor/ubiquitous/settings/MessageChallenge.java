/*
 * Holds a single challenge message and converts it to and from SimpleMessage. A null message is
 * replaced by a built-in default that is decoded at class load.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.AuthenticationMode;
import com.zenmetor.ubiquitous.config.SimpleMessage;
import com.zenmetor.ubiquitous.config.dto.group.ApplicationValidation;
import com.zenmetor.ubiquitous.config.dto.group.ChallengeValidation;

import jakarta.validation.constraints.Pattern;

public class MessageChallenge extends ChallengeMethod {
    private static final String[] defaultMessages;

    private static final String DEFAULT_MESSAGE;

    static {
        // Decodes the XOR-encoded, length-prefixed string constants
        int[] table = { 32, 97, 31, 46, 82, 88, 48 };
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 'L';
        int offset = 0;
        // Uses the same chunk scheme as the interactive challenge, but with one packed string and
        // key 56. The first chunk length is fixed, and each later chunk is preceded by a char
        // holding its length.
        while (true) {
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (56 ^ table[index % 7]));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= packedLength)
                break;
            chunkLength = packed.charAt(offset);
            offset++;
        }
        defaultMessages = decoded;
        DEFAULT_MESSAGE = defaultMessages[0];
    }

    /**
     * Blank or whitespace-only text fails under the two groups. Null passes validation and is
     * replaced in toConfiguration by the second decoded entry.
     */
    @Pattern(regexp = ".*\\S+.*", message = "Challenge message is required", groups = { ChallengeValidation.class, ApplicationValidation.class })
    public String message;

    public static MessageChallenge fromConfiguration(SimpleMessage message) {
        MessageChallenge challenge = new MessageChallenge();

        challenge.message = message.getMessage();

        return challenge;
    }

    @Override
    public AuthenticationMode toConfiguration() {
        String message = this.message;

        // Only null triggers the default; an empty string is passed through as is.
        if (message == null)
            message = defaultMessages[1];

        return new SimpleMessage(message);
    }
}
