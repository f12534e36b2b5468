package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ErrorDetails {

    /**
     * Error message.
     */
    public String message;

    /**
     * Related field keys.
     */
    public Set<String> fields;

    private static final String[] STRINGS;

    // Decodes the text pieces used by toString().
    static {
        String[] parts = new String[2];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '\u000e';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            boolean decodeFirst = chars.length <= 1;
            int index = 0;
            while (decodeFirst || index < chars.length) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 107;
                        break;
                    case 1:
                        key = 28;
                        break;
                    case 2:
                        key = 112;
                        break;
                    case 3:
                        key = 62;
                        break;
                    case 4:
                        key = 79;
                        break;
                    case 5:
                        key = 73;
                        break;
                    default:
                        key = 56;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (101 ^ key));
                index++;
                decodeFirst = false;
            }
            parts[count++] = new String(chars).intern();
            if ((offset += chunkLength) < length) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        STRINGS = parts;
    }

    @JsonCreator
    public ErrorDetails(@JsonProperty("message") String message, @JsonProperty("fields") Set<String> fields) {
        this.message = Objects.requireNonNull(message);
        this.fields = Objects.requireNonNull(fields);
    }

    public ErrorDetails(String message, String field) {
        this(Objects.requireNonNull(message), Set.of(Objects.requireNonNull(field)));
    }

    public ErrorDetails(String message) {
        this(Objects.requireNonNull(message), Collections.<String>emptySet());
    }

    public ErrorDetails(String message, String... fields) {
        this(message, new HashSet<>(Arrays.asList(fields)));
    }

    public static ErrorDetails of(String message, String field) {
        return new ErrorDetails(message, field);
    }

    public static ErrorDetails of(String message) {
        return new ErrorDetails(message);
    }

    public static ErrorDetails of(String message, String... fields) {
        return new ErrorDetails(message, fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, fields);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ErrorDetails)) return false;
        ErrorDetails other = (ErrorDetails)o;
        return message.equals(other.message) && fields.equals(other.fields);
    }

    @Override
    public String toString() {
        return STRINGS[0] + message + STRINGS[1] + String.valueOf(fields);
    }
}
