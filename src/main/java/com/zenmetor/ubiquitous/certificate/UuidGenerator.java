package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.ubiquitous.appliance.ByteSink;

import java.util.UUID;

public final class UuidGenerator {

    public static final String VALUE;

    static {
        final char[] chars = "".toCharArray();
        final int[] mask = {87, 40, 1, 95, 42, 63, 127};
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ (123 ^ mask[i % 7]));
            i++;
        } while (i < chars.length);
        VALUE = new String(chars).intern();
    }

    private final ByteSink random;

    public UuidGenerator(final ByteSink random) {
        this.random = random;
    }

    public String nextUuid() {
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);

        // 7th byte starts with version's numeric representation
        bytes[6] &= 0x0F;  /* clear version        */
        bytes[6] |= 0x40;  /* set to version 4     */
        // 9th byte starts with variant's bit representation
        bytes[8] &= 0x3F;  /* clear variant        */
        bytes[8] |= 0x80;  /* set to IETF variant  */

        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++){
            msb = (msb << 8) | (bytes[i] & 0xff);
        }
        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (bytes[i] & 0xff);
        }

        return new UUID(msb, lsb).toString();
    }

}
