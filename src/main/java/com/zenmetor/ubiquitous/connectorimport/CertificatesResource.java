/*
 * Parses and checks PEM certificates and key pairs under "certificates", and generates new server
 * and client key pairs for RADIUS and LDAP. Every endpoint reads the current instant and the
 * configured time zone and renders each certificate through CertificateInfo.fromX509Certificate
 * with both. The generating endpoints draw randomness from the injected ByteSink and take the
 * subject template from formats. They answer 201 with the certificate info and the PEM-encoded
 * private key. Parse failures and mismatched pairs answer 400 with no body, while rejected names
 * answer 400 with an ApiResult.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.settings.CertificateAndKey;
import com.zenmetor.ubiquitous.settings.CertificateListAndKey;
import com.zenmetor.ubiquitous.settings.PemCertificate;
import com.zenmetor.ubiquitous.settings.CertificateList;
import com.zenmetor.ubiquitous.settings.CertificateNames;
import com.zenmetor.ubiquitous.settings.CertificateBundle;
import com.zenmetor.ubiquitous.settings.CertificateInfo;
import com.zenmetor.ubiquitous.config.dto.group.HostnameGroup;
import com.zenmetor.ubiquitous.settings.ApiResult;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.certificate.CertificateParser;
import com.zenmetor.ubiquitous.certificate.PemCertificateEncoder;
import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.certificate.Credential;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;

@Authorized
@Path("certificates")
public class CertificatesResource {

	@Context
	private SettingsStore configStore;

	/**
	 * Supplies the current instant and resolves the configured zone name to a TimeZone.
	 */
	@Context
	private ZoneClock timeSource;

	/**
	 * The same random source feeds key generation and the random client id.
	 */
	@Context
	private ByteSink randomSource;

	@POST
	@Path("validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateCertificates(PemCertificate cert) {
		// Passing the same instant and zone to every CertificateInfo means validity is judged at
		// this request's moment and shown in the configured zone.
		Instant now = timeSource.now();
		TimeZone timeZone = timeSource.findZone(configStore.getSettings().getSettings().getTimeZone());
		CertificateParser parser = new CertificateParser();
		try {
			List<X509Certificate> chain = parser.parseCertificates(cert.pem);

			var response = new CertificateList();
			// distinct() drops any certificate equal to an earlier one and keeps first-occurrence
			// order, so a repeated entry in the pasted PEM is listed once.
			response.certificates = chain.stream()
					.distinct()
					.map(x -> CertificateInfo.fromX509Certificate(x, now, timeZone))
					.toList();
			return Response.status(Response.Status.OK).entity(response).build();
		} catch (CertificateException e) {
			// Any CertificateException from parsing produces 400 with no entity.
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}

	@POST
	@Path("key-pairs/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateKeyPair(CertificateAndKey certAndKey) {
		Instant now = timeSource.now();
		TimeZone timeZone = timeSource.findZone(configStore.getSettings().getSettings().getTimeZone());
		CertificateParser parser = new CertificateParser();
		PemCertificateEncoder encoder = new PemCertificateEncoder();
		try {
			List<X509Certificate> chain = parser.parseCertificates(certAndKey.certificates);
			PrivateKey key = parser.decodePrivateKey(certAndKey.key);
			// The key must match the chain according to CertificateUtil.signatureMatches; on a
			// mismatch the method returns 400 before any output is built.
			if (!CertificateUtil.signatureMatches(chain, key)) {
				return Response.status(Response.Status.BAD_REQUEST).build();
			}

			var response = new CertificateListAndKey();
			response.certificates = chain.stream()
					.distinct()
					.map(x -> CertificateInfo.fromX509Certificate(x, now, timeZone))
					.toList();
			// Only the first distinct certificate of the parsed chain is flagged as holding the
			// key.
			response.certificates.getFirst().hasKey = true;
			response.key = encoder.encode(key);

			return Response.status(Response.Status.OK).entity(response).build();
		} catch (GeneralSecurityException e) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}

	@POST
	@Path("key-pairs/radius-server")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateRadiusServerCertificate(CertificateNames request) {
		// The names are checked against HostnameGroup first; any violation returns 400 with an
		// ApiResult, and no key pair is generated.
		var issues = new ValidatorRunner().validate(request, HostnameGroup.class);
		if (!issues.isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(ApiResult.fromViolations(issues)).build();
		}

		Instant now = timeSource.now();

		TimeZone timeZone = timeSource.findZone(configStore.getSettings().getSettings().getTimeZone());
		// The common name is inserted into the third formats entry to form the subject; the SANs
		// are passed on unchanged.
		Credential credential = CertificateUtil.createServerCertificate(randomSource, now,
				String.format(formats[2], request.commonName), request.sans);
		var response = new CertificateBundle();
		// List.of gives an immutable list, but its single element stays mutable, which is why
		// hasKey can be set on it afterwards.
		response.certificates = List.of(CertificateInfo.fromX509Certificate(credential.certificate(), now, timeZone));
		response.certificates.getFirst().hasKey = true;
		response.key = new PemCertificateEncoder().encode(credential.privateKey());

		return Response.status(Response.Status.CREATED).entity(response).build();
	}

	@POST
	@Path("key-pairs/radius-client")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createRadiusClientCertificate() {
		Instant now = timeSource.now();
		TimeZone timeZone = timeSource.findZone(configStore.getSettings().getSettings().getTimeZone());

		// Four random bytes become an eight-character lowercase hex id, e.g. bytes 0a ff 10 03
		// give "0aff1003". The id is placed into the second formats entry as the client subject.
		var bytes = new byte[4];
		randomSource.nextBytes(bytes);
		var randomId = HexFormat.of().formatHex(bytes);
		Credential credential = CertificateUtil.createClientCertificate(randomSource, now,
				String.format(formats[1], randomId));
		var response = new CertificateBundle();
		response.certificates = List.of(CertificateInfo.fromX509Certificate(credential.certificate(), now, timeZone));
		response.certificates.getFirst().hasKey = true;
		response.key = new PemCertificateEncoder().encode(credential.privateKey());

		// In the response, this entry ends with hasKey false, hasExportableKey true, and keyPem
		// holding the same PEM as response.key.
		response.certificates.getFirst().hasKey = false;
		response.certificates.getFirst().hasExportableKey = true;
		response.certificates.getFirst().keyPem = response.key;

		return Response.status(Response.Status.CREATED).entity(response).build();
	}

	@POST
	@Path("key-pairs/ldap-server")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createLdapServerCertificate(CertificateNames request) {
		var issues = new ValidatorRunner().validate(request, HostnameGroup.class);
		if (!issues.isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(ApiResult.fromViolations(issues)).build();
		}

		Instant now = timeSource.now();

		TimeZone timeZone = timeSource.findZone(configStore.getSettings().getSettings().getTimeZone());
		// Follows the RADIUS server path, except that the subject comes from the first formats
		// entry.
		Credential credential = CertificateUtil.createServerCertificate(randomSource, now,
				String.format(formats[0], request.commonName), request.sans);
		var response = new CertificateBundle();
		response.certificates = List.of(CertificateInfo.fromX509Certificate(credential.certificate(), now, timeZone));
		response.certificates.getFirst().hasKey = true;
		response.key = new PemCertificateEncoder().encode(credential.privateKey());

		return Response.status(Response.Status.CREATED).entity(response).build();
	}

	/**
	 * Filled once at class load: entry 0 templates the LDAP server subject, entry 1 the RADIUS
	 * client subject, and entry 2 the RADIUS server subject.
	 */
	private static final String[] formats = decode("", 5, 93, new int[] { 36, 119, 2, 72, 54, 40, 74 }, 3);

	// Splits the packed data into length-prefixed segments and unmasks each segment.
	private static String[] decode(String data, int length, int key, int[] table, int count) {
		String[] result = new String[count];
		int index = 0;
		int offset = 0;
		while (true) {
			// After the first segment, whose length is given as an argument, each segment's length
			// is the code of the char just before it.
			char[] chars = data.substring(offset, offset + length).toCharArray();
			int j = 0;
			do {
				// Each char is XORed with key ^ table[j % 7], so the mask cycles every seven
				// positions.
				chars[j] = (char) (chars[j] ^ (key ^ table[j % 7]));
				j++;
			} while (j < chars.length);
			result[index++] = new String(chars).intern();
			offset += length;
			// Once the offset passes the end of data, the filled array is returned; count must
			// cover every segment.
			if (offset >= data.length()) {
				return result;
			}
			length = data.charAt(offset);
			offset++;
		}
	}
}
