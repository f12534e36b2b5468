package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.appliance.ByteSink;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Utilities for dealing with certificates.
 */
public final class CertificateUtil {

	private static final byte[] signingData;

	/**
	 * A pattern for IP addresses.
	 */
	private static final Pattern ipAddressPattern;

	/**
	 * A pattern for DNS names.
	 */
	private static final Pattern dnsNamePattern;

	private static final String[] strings;

	static {
		final String[] decoded = new String[10];
		int count = 0;

		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = '\u0006';
		int position = -1;
		int key = 104;

		// Two encoded blocks of length-prefixed chunks; the first uses key 104, the second key 11
		while (true) {
			position++;

			final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();

			int index = 0;

			// The first character is decoded before the length is checked
			do {
				final int mask;

				switch (index % 7) {
					case 0:
						mask = 0x68;
						break;
					case 1:
						mask = 0x9;
						break;
					case 2:
						mask = 0x4B;
						break;
					case 3:
						mask = 0x37;
						break;
					case 4:
						mask = 0x4F;
						break;
					case 5:
						mask = 0x41;
						break;
					default:
						mask = 0x45;
						break;
				}

				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);

			decoded[count++] = new String(chars).intern();

			position += chunkLength;

			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);

				continue;
			}

			if (key == 11) {
				break;
			}

			encoded = "";
			encodedLength = "".length();
			chunkLength = '"';
			position = -1;
			key = 11;
		}

		strings = decoded;

		signingData = strings[0].getBytes(StandardCharsets.UTF_8);

		ipAddressPattern = Pattern.compile(strings[6]);

		dnsNamePattern   = Pattern.compile(strings[1]);
	}

	private CertificateUtil() {
		throw new AssertionError();
	}

	/**
	 * Returns true if the private key matches the public key of the first certificate.
	 *
	 * @param certificates Chain of client certificate.
	 * @param key          Private key.
	 *
	 * @throws GeneralSecurityException If any of the parameters are invalid or cause problems
	 *                                  with the underlying cryptographic system.
	 *
	 * @return True if a signature made with the private key verifies with the certificate's public key.
	 */
	public static boolean signatureMatches(final List<X509Certificate> certificates, final PrivateKey key) throws GeneralSecurityException {
		final int[] guard = ExportHelper.ExportHelperException.getGuard();

		if (guard != null) {
			if (certificates == null) {
				return (false);
			}
		}

		final boolean empty = certificates.isEmpty();

		if (guard == null) {
			return (empty);
		}

		if (!empty) {
			if (key == null) {
				return (false);
			}

			final X509Certificate certificate = certificates.getFirst();

			final PublicKey publicKey = certificate.getPublicKey();

			// the algorithm follows the subject key, not the issuer's signature on the certificate
			final String keyAlgorithm = publicKey.getAlgorithm();

			final Signature signature = Signature.getInstance(keyAlgorithm.equals("EC") ? "SHA256withECDSA"
					: keyAlgorithm.equals("RSA") || keyAlgorithm.equals("DSA") ? "SHA256with" + keyAlgorithm : keyAlgorithm);

			signature.initSign(key);

			signature.update(signingData);

			final byte[] signed = signature.sign();

			signature.initVerify(publicKey);

			signature.update(signingData);

			return (signature.verify(signed));
		}

		return (false);
	}

	/**
	 * Encodes a list of certificates.
	 *
	 * @param certificates X509 certificates.
	 *
	 * @return The list of PEM encoded certificates.
	 */
	public static List<String> encodeCertificates(final List<X509Certificate> certificates) {
		return (certificates.stream().map(certificate -> {
			try {
				return (new PemCertificateEncoder().encode(certificate));
			} catch (CertificateException error) {
				throw (new RuntimeException(error));
			}
		}).collect(Collectors.toList()));
	}

	/**
	 * Decodes an encoded X509 certificate.
	 *
	 * @param encodedCertificate PEM-encoded X509 certificate.
	 *
	 * @return The decoded certificate.
	 */
	public static X509Certificate decodeCertificate(final String encodedCertificate) {
		try {
			return (new CertificateParser().parseCertificate(encodedCertificate));
		} catch (CertificateException error) {
			throw (new RuntimeException(error));
		}
	}

	/**
	 * Decodes a list of certificates.
	 *
	 * @param encodedCertificates PEM-encoded X509 certificates.
	 *
	 * @return The list of X509 certificates.
	 */
	public static List<X509Certificate> decodeCertificates(final List<String> encodedCertificates) throws CertificateException {
		final List<X509Certificate> certificates = new ArrayList<>();

		final int[] guard = ExportHelper.ExportHelperException.getGuard();

		for (final String encodedCertificate : encodedCertificates) {
			final List<X509Certificate> c = new CertificateParser().parseCertificates(encodedCertificate);

			if (guard == null) {
				return (certificates);
			}

			certificates.addAll(c);
		}

		return (certificates);
	}

	/**
	 * Decodes a key specification.
	 *
	 * @param encodedKeySpec PEM-encoded key spec.
	 *
	 * @return The private key.
	 */
	public static PrivateKey decodePrivateKey(final String encodedKeySpec) {
		try {
			return (new CertificateParser().decodePrivateKey(encodedKeySpec));
		} catch (IllegalArgumentException | InvalidKeySpecException error) {
			throw (new RuntimeException(error));
		}
	}

	/**
	 * Normalize a key specification.
	 *
	 * @param encodedKeySpec PEM-encoded key spec.
	 *
	 * @return The fingerprint of the decoded key.
	 */
	public static String normalizePrivateKey(final String encodedKeySpec) {
		final PrivateKey key = decodePrivateKey(encodedKeySpec);

		return (new KeyFingerprinter().toPem(key));
	}

	/**
	 * Puts certificates into a new key store as trusted entries.
	 *
	 * @param certificates Certificates to trust.
	 *
	 * @return The key store.
	 */
	public static KeyStore toKeyStore(final Collection<? extends Certificate> certificates) throws GeneralSecurityException, IOException {
		final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

		keyStore.load(null, null);

		int index = 0;

		for (final Certificate certificate : certificates) {
			keyStore.setCertificateEntry(Integer.toString(index++), certificate);
		}

		return (keyStore);
	}

	/**
	 * Create a server certificate.
	 *
	 * @param source                  Fills the bytes of the serial number.
	 *
	 * @param now                     Time from which the validity period is computed.
	 *
	 * @param subject                 Distinguished name used as subject and issuer.
	 *
	 * @param subjectAlternativeNames IP addresses and DNS names to include.
	 *
	 * @return The credential.
	 */
	public static Credential createServerCertificate(final ByteSink source, final Instant now, final String subject, final List<String> subjectAlternativeNames) {
		final int[] guard = ExportHelper.ExportHelperException.getGuard();

		try {
			final X509ExtensionUtils utils = new BcX509ExtensionUtils();

			final KeyPairGenerator generator = KeyPairGenerator.getInstance(strings[4]);

			generator.initialize(2048);

			final KeyPair keyPair = generator.generateKeyPair();

			final X500Name issuer = new X500Name(subject);

			final byte[] serial = new byte[20];

			source.nextBytes(serial);

			serial[0] &= 0x7F;

			final BigInteger n = new BigInteger(1, serial);

			final LocalDateTime notBefore   = LocalDateTime.ofInstant(now, ZoneOffset.UTC).toLocalDate().minusDays(1).atStartOfDay();
			final LocalDateTime notAfter    = notBefore.plusYears(10);

			final Date notBeforeDate = Date.from(notBefore.toInstant(ZoneOffset.UTC));
			final Date notAfterDate  = Date.from(notAfter.toInstant(ZoneOffset.UTC));

			final X500Name subjectDN = new X500Name(subject);
			final SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

			final X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, n, notBeforeDate, notAfterDate, subjectDN, keyInfo);

			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));

			builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(keyInfo));

			builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keyInfo));

			final KeyUsage keyUsages = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.keyAgreement);

			builder.addExtension(Extension.keyUsage, false, keyUsages);

			final KeyPurposeId[] keyPurposeIds = { KeyPurposeId.id_kp_serverAuth };

			builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(keyPurposeIds));

			if (!subjectAlternativeNames.isEmpty()) {
				final List<GeneralName> generalNames = new ArrayList<>();

				for (final String name : subjectAlternativeNames) {
					if (guard == null) {
						break;
					}

					if (ipAddressPattern.matcher(name).matches()) {
						try {
							generalNames.add(new GeneralName(GeneralName.iPAddress, new DEROctetString(InetAddress.getByName(name).getAddress())));
						} catch (final UnknownHostException error) {
							throw (new RuntimeException(error));
						}

						if (guard != null) {
							continue;
						}

						Directory.setGuard(new int[5]);
					}

					if (dnsNamePattern.matcher(name).matches()) {
						generalNames.add(new GeneralName(GeneralName.dNSName, new DERUTF8String(name)));

						continue;
					}

					throw (new IllegalArgumentException(strings[8] + name));
				}

				if (guard != null) {
					final GeneralNames generalSubjectAlternativeNames = new GeneralNames(generalNames.toArray(new GeneralName[0]));

					builder.addExtension(Extension.subjectAlternativeName, false, generalSubjectAlternativeNames);
				}
			}

			final ContentSigner signer = new JcaContentSignerBuilder(strings[9]).build(keyPair.getPrivate());

			final X509Certificate certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(builder.build(signer));

			return (new Credential(certificate, keyPair.getPrivate()));
		} catch (GeneralSecurityException | OperatorCreationException | IOException | IllegalArgumentException error) {
			throw (new RuntimeException(strings[7], error));
		}
	}

	/**
	 * Create a client certificate.
	 *
	 * @param source  Fills the bytes of the serial number.
	 *
	 * @param now     Time from which the validity period is computed.
	 *
	 * @param subject Distinguished name used as subject and issuer.
	 *
	 * @return The credential.
	 */
	public static Credential createClientCertificate(final ByteSink source, final Instant now, final String subject) {
		ExportHelper.ExportHelperException.getGuard();

		final Credential credential;

		try {
			final X509ExtensionUtils utils = new BcX509ExtensionUtils();

			final KeyPairGenerator generator = KeyPairGenerator.getInstance(strings[2]);

			generator.initialize(2048);

			final KeyPair keyPair = generator.generateKeyPair();

			final X500Name issuer = new X500Name(subject);

			final byte[] serial = new byte[20];

			source.nextBytes(serial);

			serial[0] &= 0x7F;

			final BigInteger n = new BigInteger(1, serial);

			final LocalDateTime notBefore   = LocalDateTime.ofInstant(now, ZoneOffset.UTC).toLocalDate().minusDays(1).atStartOfDay();
			final LocalDateTime notAfter    = notBefore.plusYears(10);

			final Date notBeforeDate = Date.from(notBefore.toInstant(ZoneOffset.UTC));
			final Date notAfterDate  = Date.from(notAfter.toInstant(ZoneOffset.UTC));

			final X500Name subjectDN = new X500Name(subject);
			final SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

			final X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, n, notBeforeDate, notAfterDate, subjectDN, keyInfo);

			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));

			builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(keyInfo));

			builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keyInfo));

			final KeyUsage keyUsages = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement);

			builder.addExtension(Extension.keyUsage, false, keyUsages);

			final KeyPurposeId[] keyPurposeIds = { KeyPurposeId.id_kp_clientAuth };

			builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(keyPurposeIds));

			final ContentSigner signer = new JcaContentSignerBuilder(strings[5]).build(keyPair.getPrivate());

			final X509Certificate certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(builder.build(signer));

			credential = new Credential(certificate, keyPair.getPrivate());
		} catch (GeneralSecurityException | OperatorCreationException | IOException | IllegalArgumentException error) {
			throw (new RuntimeException(strings[3], error));
		}

		if (Directory.getGuard() == null) {
			ExportHelper.ExportHelperException.setGuard(new int[4]);
		}

		return (credential);
	}
}
