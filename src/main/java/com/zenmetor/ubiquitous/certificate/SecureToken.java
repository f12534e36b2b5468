/*
 * Makes a random token from 20 bytes drawn from the given ByteSink and returns it as 40 lowercase
 * hex characters.
 */
package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.ubiquitous.appliance.ByteSink;

import java.util.HexFormat;

public final class SecureToken {

    private SecureToken() {
        throw new AssertionError();
    }

    public static String nextToken(ByteSink random) {
        final byte[] token = new byte[TOKEN_LENGTH];
        random.nextBytes(token);
        // HexFormat.of() writes two lowercase digits per byte.
        return HexFormat.of().formatHex(token);
    }

    // CONSTANTS

    private static final int TOKEN_LENGTH = 20; // 20 bytes: 160 bits of entropy

}
