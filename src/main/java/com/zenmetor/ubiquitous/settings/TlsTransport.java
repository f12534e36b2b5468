/*
 * TLS variant of the RADIUS transport, holding the client certificate chain, client key and CA
 * settings as PEM strings, plus CertificateInfo lists for display. Its conversions decode the PEM
 * lists into a TlsDirectoryTransport. A new configuration takes the submitted key, while an update
 * keeps the stored key unless a new one arrives. Validation here runs under the directory and
 * connection groups rather than create and update.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.config.dto.validation.PemCertificate;
import com.zenmetor.ubiquitous.config.dto.validation.ValidTlsTransport;
import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.config.CaConfig;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.ServiceEndpoint;
import com.zenmetor.ubiquitous.config.TlsDirectoryTransport;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import jakarta.validation.constraints.NotNull;

import java.security.cert.CertificateException;
import java.util.List;

@ValidTlsTransport(groups = { DirectoryGroup.class, ConnectionGroup.class })
public class TlsTransport extends RadiusTransport {

	// Initializers give empty lists and false, so JSON that omits these fields still passes the
	// NotNull checks; an explicit null does not.
	@NotNull(message = "Client certificates required", groups = { DirectoryGroup.class, ConnectionGroup.class })
	public List<@PemCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = { DirectoryGroup.class, ConnectionGroup.class }) String> clientCertificates = List.of();
	// Filled by RadiusTransport.fromConfiguration and not read by either conversion below.
	public List<CertificateInfo> clientCertificateObjects;
	public String clientKey;
	@NotNull(message = "CA use system certificates required", groups = { DirectoryGroup.class, ConnectionGroup.class })
	public Boolean caUseSystemCertificates = false;
	@NotNull(message = "CA certificates required", groups = { DirectoryGroup.class, ConnectionGroup.class })
	public List<@PemCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = { DirectoryGroup.class,
			ConnectionGroup.class }) String> caCertificates = List.of();
	public List<CertificateInfo> caCertificateObjects;

	@Override
	public TlsDirectoryTransport toNewConfiguration() {
		// Any CertificateException from decoding either PEM list is rethrown unchecked as
		// RuntimeException.
		try {
			var client = new ClientConfig(CertificateUtil.decodeCertificates(clientCertificates),
					new Secret(CertificateUtil.normalizePrivateKey(clientKey)));
			var ca = new CaConfig(caUseSystemCertificates, CertificateUtil.decodeCertificates(caCertificates));
			return new TlsDirectoryTransport(client, ca);
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public TlsDirectoryTransport toExistingConfiguration(ServiceEndpoint old, UbiquitousConfig config) {
		// The cast throws ClassCastException unless the stored endpoint is already TLS, so callers
		// must pass a TlsDirectoryTransport.
		TlsDirectoryTransport existing = (TlsDirectoryTransport) old;
		Secret key;
		// keep the stored key when no new key was submitted
		if (clientKey == null) {
			key = existing.getClient().getKey();
		} else {
			key = new Secret(CertificateUtil.normalizePrivateKey(clientKey));
		}
		try {
			// Certificates and CA settings are always rebuilt from the submitted lists; only the
			// key can carry over from the stored entry.
			var client = new ClientConfig(CertificateUtil.decodeCertificates(clientCertificates), key);
			var ca = new CaConfig(caUseSystemCertificates, CertificateUtil.decodeCertificates(caCertificates));
			return new TlsDirectoryTransport(client, ca);
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		}
	}

}
