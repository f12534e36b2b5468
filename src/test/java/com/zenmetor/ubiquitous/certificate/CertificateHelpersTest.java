package com.zenmetor.ubiquitous.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.zenmetor.ubiquitous.config.Secret;

@Timeout(30)
class CertificateHelpersTest {

	private static KeyPair keyPair;
	private static X509Certificate first;
	private static X509Certificate second;

	@BeforeAll
	static void setUp() throws Exception {
		keyPair = TestCertificates.rsaKeyPair();
		first = TestCertificates.selfSigned(keyPair, "first");
		second = TestCertificates.selfSigned(TestCertificates.rsaKeyPair(), "second");
	}

	/** The admin panel key: stored as a Secret by KeyFingerprinter, read back by KeyDecoder as bytes and as text. */
	@Test
	void storedKeyDecodesToTheSameKey() throws Exception {
		final Secret stored = new Secret(new KeyFingerprinter().encode(keyPair.getPrivate()));

		assertEquals(keyPair.getPrivate(), new KeyDecoder().decode(stored.getBytes()));
		assertEquals(keyPair.getPrivate(), new KeyDecoder().decode(stored.asText()));
		assertEquals(stored, new Secret(new KeyEncoder().encode(keyPair.getPrivate())));
	}

	/** A key pasted in the traditional OpenSSL form (PKCS#1) is read as well as PKCS#8. */
	@Test
	void traditionalPemKeyPairIsRead() throws Exception {
		final StringWriter text = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
			writer.writeObject(keyPair);
		}
		assertTrue(text.toString().contains("RSA PRIVATE KEY"));

		assertEquals(keyPair.getPrivate(), new CertificateParser().decodePrivateKey(text.toString()));
	}

	/** Resources and validators catch InvalidKeySpecException: anything that is no key must end there. */
	@Test
	void textThatIsNoKeyIsAnInvalidKeySpec() throws Exception {
		final CertificateParser parser = new CertificateParser();

		assertThrows(InvalidKeySpecException.class, () -> parser.decodePrivateKey("not a key"));
		assertThrows(InvalidKeySpecException.class, () -> parser.decodePrivateKey(new PemCertificateEncoder().encode(first)));
		assertThrows(InvalidKeySpecException.class,
				() -> parser.decodePrivateKey("-----BEGIN PRIVATE KEY-----\nAAAA\n-----END PRIVATE KEY-----\n"));
	}

	/** The settings forms: PEM out with PemCertificateEncoder, the bundle back with parseCertificates, in order. */
	@Test
	void pemBundleRoundTrip() throws Exception {
		final PemCertificateEncoder encoder = new PemCertificateEncoder();
		final String bundle = encoder.encode(first) + encoder.encode(second);

		assertEquals(List.of(first, second), new CertificateParser().parseCertificates(bundle));
		assertEquals(first, new CertificateParser().parseCertificate(bundle));
	}

	/** The key PEM handed out by the certificate resources is the one the parser reads back. */
	@Test
	void pemKeyRoundTrip() throws Exception {
		final String pem = new PemCertificateEncoder().encode(keyPair.getPrivate());

		assertTrue(pem.startsWith("-----BEGIN PRIVATE KEY-----"));
		assertEquals(keyPair.getPrivate(), new CertificateParser().decodePrivateKey(pem));
	}

	/** CertificatesResource catches only CertificateException: bad or empty input must not escape as another exception. */
	@Test
	void badCertificateTextIsACertificateException() {
		final CertificateParser parser = new CertificateParser();

		assertThrows(CertificateException.class, () -> parser.parseCertificates("%%% not base64 %%%"));
		assertThrows(CertificateException.class, () -> parser.parseCertificates("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n"));
		assertThrows(CertificateException.class, () -> parser.parseCertificate(""));
	}
}
