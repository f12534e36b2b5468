/*
 * Admin-form view of a RADIUS endpoint client, converted to and from
 * RadiusEndpointClientConfiguration. fromConfiguration fills the form from stored settings, turns
 * each TLS client certificate and key into PEM, and never copies the UDP secret out.
 * toNewConfiguration and toExistingConfiguration rebuild a whole configuration from the form. The
 * existing variant reads only the UDP secret from the old configuration and reuses it when the
 * form leaves it empty. Every constraint declared here belongs to the create and update groups, so
 * validating under any other group checks nothing.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.validation.ValidIpv4Address;
import com.zenmetor.ubiquitous.config.dto.validation.ValidRadiusEndpoint;
import com.zenmetor.ubiquitous.config.dto.validation.ValidRadiusServerName;
import com.zenmetor.ubiquitous.config.dto.validation.ValidRadiusServerTransports;
import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.certificate.KeyDecoder;
import com.zenmetor.ubiquitous.certificate.KeyEncoder;
import com.zenmetor.ubiquitous.certificate.PemCertificateEncoder;
import com.zenmetor.ubiquitous.config.RadiusEndpointClientConfiguration;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.SessionAttribute;
import com.zenmetor.ubiquitous.config.FailedLoginBlockConfiguration;
import com.zenmetor.ubiquitous.config.TransportsConfiguration;
import com.zenmetor.ubiquitous.config.TlsTransportConfiguration;
import com.zenmetor.ubiquitous.config.TlsClientConfiguration;
import com.zenmetor.ubiquitous.config.UdpConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Both class-level checks run in the create and update groups and receive the whole object rather
 * than a single field.
 */
@ValidRadiusEndpoint(groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
@ValidRadiusServerTransports(groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
public class RadiusClientSettings implements Configurable {

    @ValidRadiusServerName(groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    public String name;
    // Must be present with 1 to 25 entries, each a valid IPv4 address or CIDR block; a list of 26
    // fails the size check even when every entry is valid.
    @NotNull(message = "The IP address must be a valid IPv4 address or IPv4 CIDR block", groups = {
            CreateOnlyValidation.class, UpdateOnlyValidation.class })
    @Size(min = 1, max = 25, message = "There must be at least one IPv4 address and no more than 25",

            groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    public List<@ValidIpv4Address(message = "The IP address must be a valid IPv4 address or IPv4 CIDR block", groups = {
            CreateOnlyValidation.class, UpdateOnlyValidation.class }) String> clients;
    // Required because both conversions read transports.udp and transports.tls without a null
    // check; @Valid cascades into whichever of them is set.
    @Valid
    @NotNull(message = "Transports is required", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    public RadiusTransports transports;
    // Both conversions call toConfiguration() on this value, so it has to be present.
    @NotNull(message = "The authentication mode is required", groups = { CreateOnlyValidation.class,
            UpdateOnlyValidation.class })
    @Valid
    public ChallengeMethod authenticationMode;
    @NotNull(message = "Username normalization is required to be defined", groups = { CreateOnlyValidation.class,
            UpdateOnlyValidation.class })
    public Boolean normalizeUsernames;
    // Bean Validation treats null as matching, so the user may be left out, but a value such as "
    // " with no non-space character is rejected.
    @Pattern(regexp = ".*\\S+.*", message = "Monitoring user must not be empty", groups = { CreateOnlyValidation.class,
            UpdateOnlyValidation.class })
    public String monitoringUser;
    @NotNull(message = "Send Message-Authenticator is required to be defined", groups = { CreateOnlyValidation.class,
            UpdateOnlyValidation.class })
    public Boolean sendMessageAuthenticator;
    // Optional flags: null means not set, which is what an empty Optional becomes in
    // fromConfiguration, and Include.ALWAYS writes null rather than dropping the field.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public Boolean requireMessageAuthenticator;
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public Boolean limitProxyState;
    // Optional; null stands for an empty Optional in the configuration and both conversions pass
    // it on as null, while a present value is validated through @Valid.
    @Valid
    public FailedLoginBlock blockFailedLogins;
    // The size check ignores null, so null passes and both conversions turn it into zero
    // attributes, while an explicit empty list fails with this message.
    @Size(min = 1, message = "Specify at least one RADIUS attribute", groups = { CreateOnlyValidation.class,
            UpdateOnlyValidation.class })
    public List<@Valid StaticAttribute> staticAttributes;

    // Builds the form from a stored configuration; now and tz only feed the certificate info shown
    // for each TLS client.
    public static RadiusClientSettings fromConfiguration(RadiusEndpointClientConfiguration config, final Instant now, final TimeZone tz) {
        RadiusClientSettings r = new RadiusClientSettings();
        r.clients = config.getClients();
        r.transports = new RadiusTransports();
        if (config.getTransports().getUdp().isPresent()) {
            // The UDP part is created empty, so the stored secret is never sent to the form;
            // toExistingConfiguration relies on that null secret to keep the old one.
            r.transports.udp = new UdpSecretConfig();
        }
        if (config.getTransports().getTls().isPresent()) {
            r.transports.tls = new TlsClientList();
            r.transports.tls.clients = new ArrayList<>();
            TlsTransportConfiguration tls = config.getTransports().getTls().get();
            for (TlsClientConfiguration client : tls.getClients()) {
                TlsClient tlsClient = new TlsClient();
                try {
                    // The certificate goes out as PEM; on the next line a client with no stored
                    // key throws NoSuchElementException, which the catch below does not handle.
                    tlsClient.certificate = new PemCertificateEncoder().encode(client.getCertificate());
                    // the stored key is handed out again as PEM
                    tlsClient.key = new PemCertificateEncoder().encode(new KeyDecoder().decode(client.getKey().orElseThrow().asText()));
                    tlsClient.certificateObject = CertificateInfo.fromX509Certificate(client.getCertificate(), now, tz);
                    // These three lines override the key fields of the certificate info: hasKey
                    // reads false, the key is marked exportable, and keyPem repeats the PEM in
                    // tlsClient.key.
                    tlsClient.certificateObject.hasKey = false;
                    tlsClient.certificateObject.hasExportableKey = true;
                    tlsClient.certificateObject.keyPem = tlsClient.key;
                } catch (CertificateException | InvalidKeySpecException e) {
                    // Checked encoding errors become unchecked, so one bad client certificate or
                    // key aborts the whole conversion.
                    throw new RuntimeException(e);
                }
                r.transports.tls.clients.add(tlsClient);
            }
        }
        r.authenticationMode = ChallengeMethod.fromConfiguration(config.getAuthenticationMode());
        r.normalizeUsernames = config.isNormalizeUsernames();
        r.monitoringUser = config.getMonitoringUser();
        r.sendMessageAuthenticator = config.isSendMessageAuthenticator();
        r.requireMessageAuthenticator = config.getRequireMessageAuthenticator().orElse(null);
        r.limitProxyState = config.getLimitProxyState().orElse(null);
        r.blockFailedLogins = config.getBlockFailedLogins().map(FailedLoginBlock::fromConfiguration).orElse(null);
        r.staticAttributes = config.getStaticAttributes().stream().map(StaticAttribute::fromConfiguration).collect(Collectors.toList());
        return r;
    }

    // Builds the configuration for an update; apart from the UDP secret nothing is read from old,
    // so the TLS clients and every other field come wholly from the form.
    public RadiusEndpointClientConfiguration toExistingConfiguration(RadiusEndpointClientConfiguration old) {
        UdpConfiguration udp = null;
        Secret secret = null;
        // With UDP turned off, udp and secret both stay null, so the stored secret is dropped.
        if (transports.udp != null) {
            udp = new UdpConfiguration();
            // keep the stored secret when no new one was submitted
            if (transports.udp.secret == null) {
                secret = old.getSecret();
            } else {
                secret = new Secret(transports.udp.secret);
            }
        }
        TlsTransportConfiguration tls = null;
        if (transports.tls != null) {
            List<TlsClientConfiguration> tlsClients = new ArrayList<>();
            for (TlsClient client : transports.tls.clients) {
                // Each TLS client's PEM certificate and private key are decoded, and the key is
                // re-encoded with KeyEncoder and wrapped in a Secret.
                X509Certificate cert = CertificateUtil.decodeCertificate(client.certificate);
                Secret key = new Secret(new KeyEncoder().encode(CertificateUtil.decodePrivateKey(client.key)));
                tlsClients.add(new TlsClientConfiguration(cert, key));
            }
            tls = new TlsTransportConfiguration(tlsClients);
        }
        var transportsConfiguration = new TransportsConfiguration(udp, tls);
        FailedLoginBlockConfiguration blockFailedLogins = Optional.ofNullable(this.blockFailedLogins).map(FailedLoginBlock::toConfiguration).orElse(null);
        if (staticAttributes == null) {
            this.staticAttributes = new ArrayList<>();
        }
        // Each form attribute becomes a SessionAttribute of its name and value, in list order.
        var staticAttributes = this.staticAttributes
                .stream()
                .map(x -> new SessionAttribute(x.name, x.value))
                .collect(Collectors.toList());
        return new RadiusEndpointClientConfiguration(clients, transportsConfiguration, secret,
                authenticationMode.toConfiguration(),
                normalizeUsernames, monitoringUser, sendMessageAuthenticator, requireMessageAuthenticator, limitProxyState,
                blockFailedLogins, staticAttributes);
    }

    // Builds the configuration for a new client; with no stored value to fall back on, the
    // submitted UDP secret is wrapped as given.
    public RadiusEndpointClientConfiguration toNewConfiguration() {
        UdpConfiguration udp = null;
        Secret secret = null;
        if (transports.udp != null) {
            udp = new UdpConfiguration();
            secret = new Secret(transports.udp.secret);
        }
        TlsTransportConfiguration tls = null;
        if (transports.tls != null) {
            List<TlsClientConfiguration> tlsClients = new ArrayList<>();
            for (TlsClient client : transports.tls.clients) {
                X509Certificate cert = CertificateUtil.decodeCertificate(client.certificate);
                Secret key = new Secret(new KeyEncoder().encode(CertificateUtil.decodePrivateKey(client.key)));
                tlsClients.add(new TlsClientConfiguration(cert, key));
            }
            tls = new TlsTransportConfiguration(tlsClients);
        }
        // This local shadows the transports field from here on; the field was last read above.
        var transports = new TransportsConfiguration(udp, tls);
        if (staticAttributes == null) {
            this.staticAttributes = new ArrayList<>();
        }
        var blockFailedLogins = Optional.ofNullable(this.blockFailedLogins).map(FailedLoginBlock::toConfiguration).orElse(null);
        var staticAttributes = this.staticAttributes
                .stream()
                .map(x -> new SessionAttribute(x.name, x.value))
                .collect(Collectors.toList());
        return new RadiusEndpointClientConfiguration(clients, transports, secret,
                authenticationMode.toConfiguration(),
                normalizeUsernames, monitoringUser, sendMessageAuthenticator, requireMessageAuthenticator, limitProxyState,
                blockFailedLogins, staticAttributes);
    }

}
