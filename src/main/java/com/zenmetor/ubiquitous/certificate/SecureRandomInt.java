package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.ubiquitous.appliance.ByteSink;

// bounded random int drawn from the bytes of a ByteSink

public final class SecureRandomInt {

    private SecureRandomInt() {
    }

    private static int randomBits(ByteSink random, final int bits) {
        final byte[] bytes = new byte[(bits + 7) / 8/*number of bytes*/];
        random.nextBytes(bytes);

        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = (result << 8) + (bytes[i] & 0xFF);
        }
        return result >>> (bytes.length * 8/*bits in a byte*/ - bits/*request*/);
    }

    public static int nextInt(ByteSink random, int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException();
        }

        int r = randomBits(random, 31);
        int m = bound - 1;
        if ((bound & m) == 0)  // i.e., bound is a power of 2
        {
            r = (int)((bound * (long)r) >> 31); // no rejection needed
        } else {
            // reject values from the incomplete last range to avoid modulo bias
            for (int u = r;
                 u - (r = u % bound) + m < 0;
                 u = randomBits(random, 31));
        }
        return r;
    }

}
