package com.zenmetor.ubiquitous.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.zenmetor.ubiquitous.certificate.KeyDecoder;
import com.zenmetor.ubiquitous.certificate.KeyFingerprinter;
import com.zenmetor.ubiquitous.certificate.TestCertificates;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

@Timeout(60)
class ConfigXmlTest {

	/** Stands in for PlainKeyAdapter, whose hidden table keeps it from loading. */
	private static final KeyAdapter PLAIN = new KeyAdapter() {
		@Override
		public Secret unmarshal(ProtectedValue v) {
			return new Secret(v.getValue());
		}

		@Override
		public ProtectedValue marshal(Secret v) {
			return new ProtectedValue(v.asText(), false);
		}
	};

	/** Certificates are stored in XML as bare Base64 DER and read back unchanged. */
	@Test
	void certificateAdaptersRoundTrip() throws Exception {
		final X509Certificate first = TestCertificates.selfSigned(TestCertificates.rsaKeyPair(), "first");
		final X509Certificate second = TestCertificates.selfSigned(TestCertificates.rsaKeyPair(), "second");

		final StringValue single = new CertificateAdapter().marshal(first);
		assertFalse(single.value.contains("-----"));
		assertEquals(first, new CertificateAdapter().unmarshal(single));

		final CertificateListAdapter listAdapter = new CertificateListAdapter();
		assertEquals(List.of(first, second), listAdapter.unmarshal(listAdapter.marshal(List.of(first, second))));
	}

	/**
	 * The configuration file as it is written and read at start: the admin panel certificates and key and the
	 * HTTPS trust survive, and the JAXB model with the five directory kinds builds.
	 */
	@Test
	void configurationXmlRoundTrip() throws Exception {
		final KeyPair keyPair = TestCertificates.rsaKeyPair();
		final X509Certificate panelCertificate = TestCertificates.selfSigned(keyPair, "panel");
		final X509Certificate trusted = TestCertificates.selfSigned(TestCertificates.rsaKeyPair(), "trusted");
		final AdministrationPanel panel = new AdministrationPanel(List.of(panelCertificate),
				new Secret(new KeyFingerprinter().encode(keyPair.getPrivate())));
		final Settings settings = new Settings(panel, null, new HttpTrust(false, List.<Certificate>of(trusted)), null, null, null, "UTC");
		final UbiquitousConfig config = new UbiquitousConfig(settings, null, List.of(), List.of());

		final JAXBContext context = JAXBContext.newInstance(UbiquitousConfig.class);
		final Marshaller marshaller = context.createMarshaller();
		marshaller.setAdapter(KeyAdapter.class, PLAIN);
		final StringWriter xml = new StringWriter();
		marshaller.marshal(config, xml);

		final Unmarshaller unmarshaller = context.createUnmarshaller();
		unmarshaller.setAdapter(KeyAdapter.class, PLAIN);
		final UbiquitousConfig read = (UbiquitousConfig) unmarshaller.unmarshal(new StringReader(xml.toString()));

		assertEquals(List.of(panelCertificate), read.getSettings().getAdministrationPanel().getCertificates());
		assertEquals(keyPair.getPrivate(), new KeyDecoder().decode(read.getSettings().getAdministrationPanel().getKey().asText()));
		assertEquals(List.of(trusted), read.getSettings().getHttpsTrust().orElseThrow().getCertificates());
		assertFalse(read.getSettings().getHttpsTrust().orElseThrow().isUseSystemCertificates());
		assertEquals("UTC", read.getSettings().getTimeZone());
		assertTrue(read.getDirectories().isEmpty());
		assertTrue(read.getEndpoints().isEmpty());
	}

	/** Equal configuration values make one entry of a hash set. */
	@Test
	void equalValuesHashAlike() {
		assertEquals(1, new HashSet<>(List.of(new Credentials("cn=bind", new Secret("pw")),
				new Credentials("cn=bind", new Secret("pw")))).size());
		assertEquals(1, new HashSet<>(List.of(new LdapConnectionConfig("ldap.example.com", 389, new NoCertificates()),
				new LdapConnectionConfig("ldap.example.com", 389, new NoCertificates()))).size());
	}
}
