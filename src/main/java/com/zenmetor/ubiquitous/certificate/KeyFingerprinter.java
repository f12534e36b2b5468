package com.zenmetor.ubiquitous.certificate;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;

/**
 * Gives keys and certificates the forms they are stored in: a private key as PEM text, a certificate as bare Base64 DER.
 */
public final class KeyFingerprinter {

	public String encode(final Certificate certificate) throws CertificateEncodingException {
		return (Base64.getEncoder().encodeToString(certificate.getEncoded()));
	}

	public byte[] encode(final PrivateKey key) {
		return (toPem(key).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the normal text form of the key.
	 */
	public String toPem(final PrivateKey key) {
		return (new PemCertificateEncoder().encode(key));
	}
}
