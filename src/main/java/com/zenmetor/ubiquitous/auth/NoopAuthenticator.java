package com.zenmetor.ubiquitous.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NoopAuthenticator implements AuthenticationMethod {

    private static final Logger log;

    private static final String[] strings;

    // Decodes the logger name and the log message
    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 75;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 40;
                    break;
                case 4:
                    mask = 21;
                    break;
                case 5:
                    mask = 58;
                    break;
                default:
                    mask = 103;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (50 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
            } else {
                break;
            }
        }
        strings = decoded;
        log = LoggerFactory.getLogger(strings[0]);
    }

    @Override
    public AuthOutcome authenticate(AuthContext context, String username, String password) {
        log.debug(strings[1]);
        return AuthOutcome.SUCCESS;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
