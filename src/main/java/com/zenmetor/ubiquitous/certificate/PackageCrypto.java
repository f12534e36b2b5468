/*
 * Encrypts and decrypts password-protected export packages. encryptPackage wraps PackageData in a
 * PackageDocument with Base64 fields and writes it as JSON with Jackson. It then derives a key
 * from the password and a random salt through deriveKey and encrypts with GCM under a random IV.
 * The output is prefixed with header, version byte, salt and IV. decryptPackage checks that layout
 * in reverse and derives the same key from the stored salt. Algorithm names, messages and the
 * header hex come from the strings table, which the static block fills before the FORMAT_HEADER
 * field is initialised, because static initialisers run in source order.
 */
package com.zenmetor.ubiquitous.certificate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.ubiquitous.appliance.ByteSink;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PackageCrypto {

    /**
     * The nine slots hold, by use: key algorithms (0, 3), header hex (1), message texts (2, 4, 6),
     * the key-factory algorithm (7) and cipher transformations (5, 8).
     */
    private static final String[] strings;

    static {
        final String[] decoded = new String[9];
        int count = 0;
        // The first call fills slots from index 0 and returns the next free index, and the second
        // call continues from there.
        count = decodeStrings(decoded, count, "", 3, 103);
        decodeStrings(decoded, count, "", 18, 98);
        strings = decoded;
    }

    /**
     * Throwing keeps even reflective callers from creating an instance.
     */
    private PackageCrypto() {
        throw new AssertionError();
    }

    /**
     * random supplies both the salt and the IV, so each call gets its own key and nonce when it
     * yields fresh bytes.
     */
    public static byte[] encryptPackage(ByteSink random, final PackageData data, final String password) throws ExportHelper.ExportHelperException {
        try {
            final PackageDocument document = new PackageDocument(data.getVersion(), Base64.getEncoder().encodeToString(data.getApplianceSettings()), Base64.getEncoder().encodeToString(data.getConfiguration()));
            final byte[] documentBytes = mapper.writeValueAsBytes(document);

            final byte[] salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
            final byte[] passwordKey = deriveKey(password.toCharArray(), salt);
            final Key key = new SecretKeySpec(passwordKey, 0, passwordKey.length, strings[3]);

            final byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            final Cipher encrypt = Cipher.getInstance(strings[5]);
            // The 128 is the GCM tag length in bits; doFinal appends that 16-byte tag, so
            // encrypted is the JSON length plus 16.
            encrypt.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            final byte[] encrypted = encrypt.doFinal(documentBytes);

            // With header length H and J bytes of JSON, the total is H + 1 + 32 + 12 + J + 16.
            final byte[] result = new byte[FORMAT_HEADER.length + 1 + salt.length + iv.length + encrypted.length];
            System.arraycopy(FORMAT_HEADER, 0, result, 0, FORMAT_HEADER.length);
            result[FORMAT_HEADER.length] = FORMAT_VERSION;
            System.arraycopy(salt, 0, result, FORMAT_HEADER.length + 1, salt.length);
            System.arraycopy(iv, 0, result, FORMAT_HEADER.length + 1 + salt.length, iv.length);
            System.arraycopy(encrypted, 0, result, FORMAT_HEADER.length + 1 + salt.length + iv.length, encrypted.length);

            return result;
        } catch (GeneralSecurityException | JsonProcessingException e) {
            throw new ExportHelper.ExportHelperException(e);
        }
    }

    public static PackageData decryptPackage(final byte[] encrypted, final String password) throws ExportHelper.ExportHelperException {
        try {
            // The minimum is H + 45 bytes, and the payload may still be empty here; GCM then fails
            // for the missing tag in doFinal.
            if (encrypted.length < FORMAT_HEADER.length + 1 + SALT_LENGTH + IV_LENGTH) {
                throw new ExportHelper.InvalidPackageExportHelperException(strings[2] + encrypted.length);
            }

            final byte[] header = new byte[FORMAT_HEADER.length];
            System.arraycopy(encrypted, 0, header, 0, FORMAT_HEADER.length);
            if (!Arrays.equals(FORMAT_HEADER, header)) {
                throw new ExportHelper.InvalidPackageExportHelperException(strings[6]);
            }

            // The version is read as a signed byte and must equal 1.
            final int version = encrypted[FORMAT_HEADER.length];
            if (version != FORMAT_VERSION) {
                throw new ExportHelper.UnsupportedPackageExportHelperException(strings[4] + version);
            }

            final byte[] salt = new byte[SALT_LENGTH];
            final byte[] iv = new byte[IV_LENGTH];
            // The payload is everything after the first H + 45 bytes, tag included.
            final byte[] payload = new byte[encrypted.length - FORMAT_HEADER.length - 1 - salt.length - iv.length];

            System.arraycopy(encrypted, FORMAT_HEADER.length + 1, salt, 0, salt.length);
            System.arraycopy(encrypted, FORMAT_HEADER.length + 1 + salt.length, iv, 0, iv.length);
            System.arraycopy(encrypted, FORMAT_HEADER.length + 1 + salt.length + iv.length, payload, 0, payload.length);

            // The stored salt reproduces the encryption key only when the password matches.
            final byte[] passwordKey = deriveKey(password.toCharArray(), salt);
            final Key key = new SecretKeySpec(passwordKey, 0, passwordKey.length, strings[0]);
            final Cipher decrypt = Cipher.getInstance(strings[8]);
            decrypt.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // A wrong password or altered bytes fail the tag check here and surface as a wrapped
            // GeneralSecurityException.
            final byte[] decrypted = decrypt.doFinal(payload);

            final PackageDocument document = mapper.readValue(decrypted, PackageDocument.class);
            final String dVersion = document.version;
            final byte[] dApplianceSettings = Base64.getDecoder().decode(document.applianceSettings);
            final byte[] dConfiguration = Base64.getDecoder().decode(document.configuration);

            return new PackageData(dVersion, dApplianceSettings, dConfiguration);
        } catch (GeneralSecurityException | IOException e) {
            throw new ExportHelper.ExportHelperException(e);
        }
    }

    private static byte[] deriveKey(final char[] password, final byte[] salt) throws GeneralSecurityException {
        // This asks for 32 × 8 = 256 bits over 128000 iterations.
        final PBEKeySpec spec = new PBEKeySpec(password, salt, PBKDF_ITERATIONS, KEY_LENGTH * 8 /*bits*/);
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(strings[7]);
        final SecretKey key = keyFactory.generateSecret(spec);
        return key.getEncoded();
    }

    // each encoded chunk is followed by the length of the next chunk
    private static int decodeStrings(final String[] target, int count, final String encoded, int chunkLength, final int key) {
        final int[] mask = {36, 49, 91, 32, 92, 115, 15};
        int position = -1;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
                i++;
            } while (i < chars.length);
            target[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= encoded.length()) {
                return count;
            }
            chunkLength = encoded.charAt(position);
        }
    }

    // FORMAT & ALGORITHMS

    private static final byte[] FORMAT_HEADER = HexFormat.of().parseHex(strings[1]);
    private static final int FORMAT_VERSION = 1;
    /**
     * Neither the iteration count nor the lengths are stored in a package, so changing them makes
     * existing packages unreadable without a new FORMAT_VERSION.
     */
    private static final int PBKDF_ITERATIONS = 128000;
    private static final int SALT_LENGTH = 32;
    /**
     * A 12-byte IV is the size GCM takes directly.
     */
    private static final int IV_LENGTH = 12;
    private static final int KEY_LENGTH = 32;

    /*
                        PACKAGE LAYOUT

    [HEADER][VERSION: 1 byte][SALT: SALT_LENGTH bytes][IV: IV_LENGTH bytes][ PASSWORD-ENCRYPTED DATA ]

    key derivation: PBKDF_ITERATIONS iterations, KEY_LENGTH bytes

    data structure: JSON{version, Base64(applianceSettings), Base64(configuration)}
    */

    private static final ObjectMapper mapper = new ObjectMapper();

}
