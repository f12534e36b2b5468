/*
 * Decrypts a Base64 string whose decoded bytes hold a 16-byte IV followed by ciphertext. The key
 * algorithm and cipher transformation are taken from two names built once by the static
 * initializer. Every failure is returned as null rather than thrown.
 */
package com.zenmetor.ubiquitous.certificate;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedTextDecryptor {

    public static String decrypt(final byte[] secretKey, final String base64Ciphertext) {
        // Works on a copy of the caller's key array.
        final byte[] key = secretKey.clone();

        try {
            final byte[] decode = Base64.getDecoder().decode(base64Ciphertext);

            // The first 16 decoded bytes are the IV and the rest is ciphertext; input shorter than
            // 16 bytes makes the next copy throw, which ends in the null return.
            final byte[] iv = Arrays.copyOfRange(decode, 0, 16);
            final byte[] ciphertext = Arrays.copyOfRange(decode, 16, decode.length);

            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            final SecretKey secretKeySpec = new SecretKeySpec(key, strings[0]);
            final Cipher cipher = Cipher.getInstance(strings[1]);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            final byte[] plaintext = cipher.doFinal(ciphertext);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Index 0 names the key algorithm and index 1 the cipher transformation, as used in decrypt.
     */
    private static final String[] strings;

    // each encoded chunk is followed by the length of the next chunk
    static {
        // Each pass reads one chunk, XORs its chars with 23 ^ mask[i % 7], and stores it; the char
        // after the chunk gives the next chunk's length.
        final String[] decoded = new String[2];
        int count = 0;
        final String encoded = "";
        final int[] mask = {64, 15, 33, 46, 70, 56, 4};
        int chunkLength = 3;
        int position = -1;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ (23 ^ mask[i % 7]));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= encoded.length()) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }
        strings = decoded;
    }

}
