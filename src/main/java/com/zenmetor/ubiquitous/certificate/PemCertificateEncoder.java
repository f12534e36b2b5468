/*
 * Writes a certificate or a private key as PEM text: each public method wraps the object's encoded
 * bytes in a labelled PemObject and hands it to one shared writer method.
 */
package com.zenmetor.ubiquitous.certificate;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Writes certificates and private keys as PEM text.
 */
public final class PemCertificateEncoder {

	public String encode(final Certificate certificate) throws CertificateException {
		// getEncoded may throw CertificateEncodingException, a kind of CertificateException, so
		// this method declares the broader type.
		return (write(new PemObject("CERTIFICATE", certificate.getEncoded())));
	}

	/**
	 * Writes the key as PKCS#8 PEM.
	 */
	public String encode(final PrivateKey key) {
		return (write(new PemObject("PRIVATE KEY", key.getEncoded())));
	}

	private static String write(final PemObject object) {
		final StringWriter text = new StringWriter();
		// Closing the writer at the end of this block flushes its buffer into the StringWriter, so
		// the text is read only after the block ends.
		try (PemWriter writer = new PemWriter(text)) {
			writer.writeObject(object);
		} catch (IOException error) {
			throw (new UncheckedIOException(error));
		}
		return (text.toString());
	}
}
