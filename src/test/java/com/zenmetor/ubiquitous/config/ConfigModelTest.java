package com.zenmetor.ubiquitous.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.security.cert.Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.zenmetor.ubiquitous.certificate.TestCertificates;

/**
 * Directories and endpoints need CredentialPair, whose hidden table keeps it from loading; what the model rests on
 * without it is tested here.
 */
@Timeout(30)
class ConfigModelTest {

	/** The INI import finds an existing LDAP directory by its connection: STARTTLS connections must compare by value. */
	@Test
	void ldapConnectionsCompareByValueForEveryEncryption() throws Exception {
		final List<Certificate> trusted = List.of(TestCertificates.selfSigned(TestCertificates.rsaKeyPair(), "ca"));

		assertEquals(new LdapEndpoint2("ldap.example", 389, new CertificateTrustBase(true, trusted)),
				new LdapEndpoint2("ldap.example", 389, new CertificateTrustBase(true, trusted)));
		assertEquals(new LdapEndpoint2("ldap.example", 636, new CertificateTrust(false, trusted)),
				new LdapEndpoint2("ldap.example", 636, new CertificateTrust(false, trusted)));
		assertEquals(new LdapEndpoint2("ldap.example", 389, new NoCertificates()),
				new LdapEndpoint2("ldap.example", 389, new NoCertificates()));
		assertNotEquals(new LdapEndpoint2("ldap.example", 389, new CertificateTrustBase(true, trusted)),
				new LdapEndpoint2("ldap.example", 389, new CertificateTrustBase(false, trusted)));
		assertNotEquals(new LdapEndpoint2("ldap.example", 389, new CertificateTrustBase(true, trusted)),
				new LdapEndpoint2("ldap.example", 389, new CertificateTrust(true, trusted)));
	}
}
