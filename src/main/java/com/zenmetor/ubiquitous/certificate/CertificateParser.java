package com.zenmetor.ubiquitous.certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Reads certificates and private keys from their text forms: PEM, or bare Base64 DER for certificates.
 */
public final class CertificateParser {

	/**
	 * Reads every certificate of a PEM bundle, or the one certificate of a bare Base64 DER text.
	 */
	public List<X509Certificate> parseCertificates(final String text) throws CertificateException {
		final byte[] data;
		try {
			data = text.contains("-----BEGIN") ? text.getBytes(StandardCharsets.US_ASCII) : Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException error) {
			throw (new CertificateException(error));
		}
		final List<X509Certificate> certificates = new ArrayList<>();
		for (final Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data))) {
			certificates.add((X509Certificate) certificate);
		}
		return (certificates);
	}

	/**
	 * Reads the first certificate of the text.
	 */
	public X509Certificate parseCertificate(final String text) throws CertificateException {
		final List<X509Certificate> certificates = parseCertificates(text);
		if (certificates.isEmpty()) {
			throw (new CertificateException());
		}
		return (certificates.getFirst());
	}

	/**
	 * Reads a PEM private key (PKCS#8, or a PKCS#1/SEC1 key pair).
	 */
	public PrivateKey decodePrivateKey(final String text) throws InvalidKeySpecException {
		try (PEMParser parser = new PEMParser(new StringReader(text))) {
			final Object object = parser.readObject();
			final JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			if (object instanceof PEMKeyPair pair) {
				return (converter.getPrivateKey(pair.getPrivateKeyInfo()));
			}
			if (object instanceof PrivateKeyInfo info) {
				return (converter.getPrivateKey(info));
			}
			throw (new InvalidKeySpecException());
		} catch (IOException error) {
			throw (new InvalidKeySpecException(error));
		}
	}
}
