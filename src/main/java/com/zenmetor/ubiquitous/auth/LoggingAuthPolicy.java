package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.config.AllUsers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LoggingAuthPolicy implements AuthPolicy {

    private static final Logger log;
    private final AllUsers config;

    public LoggingAuthPolicy(AllUsers config) {
        this.config = config;
    }

    @Override
    public boolean shouldChallenge(AuthContext ctx, String username) {
        log.trace(messages[1]);
        return true;
    }

    private static final String[] messages;

    // decodes the message table, then creates the logger
    static {
        String[] decoded = new String[2];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u000e';
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                case 0:
                    mask = 61;
                    break;
                case 1:
                    mask = 20;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 72;
                    break;
                case 4:
                    mask = 98;
                    break;
                case 5:
                    mask = 101;
                    break;
                default:
                    mask = 63;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (21 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            break;
        }
        messages = decoded;
        log = LoggerFactory.getLogger(messages[0]);
    }

}
