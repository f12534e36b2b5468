package com.zenmetor.ubiquitous.certificate;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

/**
 * Turns a stored key (the text {@link KeyFingerprinter} gives) back into a key.
 */
public final class KeyDecoder {

	public PrivateKey decode(final String key) throws InvalidKeySpecException {
		return (new CertificateParser().decodePrivateKey(key));
	}

	public PrivateKey decode(final byte[] key) throws InvalidKeySpecException {
		return (decode(new String(key, StandardCharsets.UTF_8)));
	}
}
