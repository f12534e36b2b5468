package com.zenmetor.ubiquitous.config;

/**
 * {@link KeyAdapter} that passes values through unencrypted. Protected values are
 * rejected on read, and written values are marked unprotected. The {@link Secret}
 * that comes out is the same Java type {@link EncryptingKeyAdapter} produces.
 */
final class PlainKeyAdapter extends KeyAdapter {
    private static final String message;
    
    static {
        // The message is XOR-masked with a fixed key.
        final char[] chars = "".toCharArray();
        final int[] mask = { 66, 38, 68, 123, 55, 10, 87 };
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ (125 ^ mask[index % 7]));
            index++;
        } while (index < chars.length);
        message = new String(chars).intern();
    }
    
    
    @Override
    public Secret unmarshal(ProtectedValue v) {
        if (v.getProtectedFlag()) {
            throw new UnsupportedOperationException(message);
        }
        return new Secret(v.getValue());
    }
    
    
    @Override
    public ProtectedValue marshal(Secret v) {
        if (v == null) {
            return null;
        }
        return new ProtectedValue(v.asText(), false);
    }
}
