package com.zenmetor.ubiquitous.auth;

import java.util.regex.Pattern;

final class PatternChecker implements AuthenticationStepFactory<AccessDecision> {
    private static final String[] messages;

    private static final Pattern pattern;

    static {
        // Decodes the packed message strings.
        final String[] decoded = new String[2];
        int count = 0;
        final String packed = "";
        final int packedLength = ""
                .length();
        char segmentLength = '\u0003';
        int offset = -1;
        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int pos = 0;
            do {
                final int salt = switch (pos % 7) {
                case 0 -> 63;
                case 1 -> 126;
                case 2 -> 29;
                case 3 -> 34;
                case 4 -> 76;
                case 5 -> 46;
                default -> 33;
                };
                chars[pos] = (char) (chars[pos] ^ (107 ^ salt));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += segmentLength) < packedLength) {
                segmentLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        messages = decoded;
        pattern = Pattern.compile(messages[0]);
    }

    @Override
    public AccessDecision create(final AuthContext context, final String user) {
        final String[] checks = AuthenticationException.getMessages();
        if (checks != null) {
            if (!pattern.matcher(user).matches()) {
                return null;
            }
            AccessDecision.log.debug(messages[1]);
        }
        return new AccessDecision();
    }
}
