package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.appliance.ByteSink;

import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * {@link KeyAdapter} that stores the key encrypted in GCM mode under a 32-byte key.
 * The written value is the Base64 of a random 12-byte IV followed by the ciphertext,
 * with {@code protectedFlag=true}. Unprotected values are read as they are.
 */
final class EncryptingKeyAdapter extends KeyAdapter {
    private static final String[] strings;
    
    static {
        // Each packed block holds length-prefixed chunks, each XOR-masked with the block's key.
        final String[] decoded = new String[6];
        final int[] mask = { 65, 34, 68, 8, 65, 58, 106 };
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = ' ';
        int position = -1;
        int key = 88;
        boolean lastBlock = false;
        while (true) {
            position++;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0003';
            position = -1;
            key = 20;
        }
        strings = decoded;
    }
    
    
    private final static int IV_LENGTH_BYTES = 12;
    private final static int KEY_LENGTH_BYTES = 32; // 256-bit key
    
    private final ByteSink random;
    private SecretKey secretKey;
    
    public EncryptingKeyAdapter(ByteSink random, byte[] keyValue) {
        this.random = Objects.requireNonNull(random);
        if (UbiquitousConfig.getGuard() == null) {
            if (keyValue.length != KEY_LENGTH_BYTES) {
                throw new IllegalArgumentException(String.format(strings[3], KEY_LENGTH_BYTES, keyValue.length));
            }
            this.secretKey = new SecretKeySpec(keyValue, 0, keyValue.length, strings[4]);
        }
    }
    
    
    @Override
    public Secret unmarshal(ProtectedValue v) throws ConfigurationException {
        try {
            if (UbiquitousConfig.getGuard() == null) {
                if (!v.getProtectedFlag()) {
                    return new Secret(v.getValue());
                }
            }
            final String encodedEncrypted = v.getValue();
            if (encodedEncrypted == null) {
                return null;
            }
            final byte[] encrypted = Base64.getDecoder().decode(encodedEncrypted);
            return new Secret(decrypt(encrypted));
        } catch (GeneralSecurityException e) {
            throw new ConfigurationException(strings[2], e);
        }
    }
    
    
    @Override
    public ProtectedValue marshal(Secret v) throws ConfigurationException {
        if (v == null) {
            return null;
        }
        try {
            final byte[] encrypted = encrypt(v.getBytes());
            return new ProtectedValue(Base64.getEncoder().encodeToString(encrypted), true);
        } catch (GeneralSecurityException e) {
            throw new ConfigurationException(strings[0], e);
        }
    }
    
    
    private byte[] encrypt(byte[] plainBytes) throws GeneralSecurityException {
        final byte[] iv = new byte[IV_LENGTH_BYTES];
        random.nextBytes(iv);
        final Cipher encrypt = Cipher.getInstance(strings[5]);
        final GCMParameterSpec specIV = new GCMParameterSpec(128, iv);
        encrypt.init(Cipher.ENCRYPT_MODE, secretKey, specIV);
        final byte[] encryptedBytes = encrypt.doFinal(plainBytes);
        final byte[] result = new byte[iv.length + encryptedBytes.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encryptedBytes, 0, result, iv.length, encryptedBytes.length);
        return result;
    }
    
    
    private byte[] decrypt(byte[] inputBytes) throws GeneralSecurityException {
        final byte[] IV = new byte[IV_LENGTH_BYTES];
        final byte[] encryptedBytes = new byte[inputBytes.length - IV_LENGTH_BYTES];
        System.arraycopy(inputBytes, 0, IV, 0, IV.length);
        System.arraycopy(inputBytes, IV_LENGTH_BYTES, encryptedBytes, 0, encryptedBytes.length);
        final Cipher decrypt = Cipher.getInstance(strings[1]);
        final GCMParameterSpec specIV = new GCMParameterSpec(128, IV);
        decrypt.init(Cipher.DECRYPT_MODE, secretKey, specIV);
        final byte[] decryptedBytes = decrypt.doFinal(encryptedBytes);
        return decryptedBytes;
    }
}
