package com.zenmetor.ubiquitous.certificate;

import java.security.PrivateKey;

/**
 * Gives a private key the form it is stored in; see {@link KeyFingerprinter#encode(PrivateKey)}.
 */
public final class KeyEncoder {

	public byte[] encode(final PrivateKey key) {
		return (new KeyFingerprinter().encode(key));
	}
}
