/*
 * Draws 4 bytes from a new SecureRandom on each call and returns them as 8 lowercase hex
 * characters, one of 2^32 possible values.
 */
package com.zenmetor.ubiquitous.certificate;

import java.security.SecureRandom;
import java.util.HexFormat;

public final class ShortHexGenerator {

    public static String nextHex() {
        final byte[] token = new byte[HEX_LENGTH];
        new SecureRandom().nextBytes(token);
        return HexFormat.of().formatHex(token);
    }

    // CONSTANTS

    private static final int HEX_LENGTH = 4;

}
