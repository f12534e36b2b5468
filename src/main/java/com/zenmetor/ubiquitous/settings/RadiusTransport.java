/*
 * Base type for the RADIUS transport setting, read and written as JSON whose "type" property picks
 * UdpTransport ("UDP") or TlsTransport ("TLS"). fromConfiguration turns a stored ServiceEndpoint
 * into the matching subclass for display. Each subclass turns itself back into a ServiceEndpoint,
 * either as a new entry or merged with the one already stored.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.config.NoConfig;
import com.zenmetor.ubiquitous.config.ServiceEndpoint;
import com.zenmetor.ubiquitous.config.TlsDirectoryTransport;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import java.time.Instant;
import java.util.TimeZone;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = UdpTransport.class, name = "UDP"),
		@JsonSubTypes.Type(value = TlsTransport.class, name = "TLS")
})
public abstract class RadiusTransport implements Configurable {

    public static RadiusTransport fromConfiguration(ServiceEndpoint config, final Instant now, final TimeZone tz) {
        // The switch has no default, so it compiles only while these two cases cover every
        // ServiceEndpoint subtype; a null config throws NullPointerException.
        return switch (config) {
			case TlsDirectoryTransport tls -> {
				var transport = new TlsTransport();
				transport.clientCertificates = CertificateUtil.encodeCertificates(tls.getClient().getCertificates());
				// The same now and tz go to every CertificateInfo, so all entries are built
				// against one instant and zone.
				transport.clientCertificateObjects = tls.getClient().getCertificates()
						.stream()
						.map(o -> CertificateInfo.fromX509Certificate(o, now, tz)).toList();
				// Only the first client certificate is flagged hasKey; an empty chain flags
				// nothing.
				if (transport.clientCertificateObjects.size()>0) {
					transport.clientCertificateObjects.getFirst().hasKey = true;
				}
				// The private key is never sent back; TlsTransport.toExistingConfiguration treats
				// this null as "keep the stored key".
				transport.clientKey = null;
				transport.caUseSystemCertificates = tls.getCa().getUseSystemCertificates();
				transport.caCertificates = CertificateUtil.encodeCertificates(tls.getCa().getCertificates());
				transport.caCertificateObjects = tls.getCa().getCertificates()
						.stream()
						.map(o -> CertificateInfo.fromX509Certificate(o, now, tz)).toList();
				yield transport;
			}
			case NoConfig _ -> new UdpTransport();
		};
    }

    public abstract ServiceEndpoint toNewConfiguration();
    public abstract ServiceEndpoint toExistingConfiguration(ServiceEndpoint old, UbiquitousConfig config);

}
