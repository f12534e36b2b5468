/*
 * Serves the setup settings REST endpoints under setup/settings: each GET turns a section of the
 * stored configuration into a view model, each PUT validates a request body and writes a rebuilt
 * configuration back, and each POST under a validations path runs the same checks without saving.
 * Every handler reads the configuration from the injected SettingsStore. Writers build a
 * replacement through the with... methods and hand it to setSettings. Certificate views use one
 * instant and the configured time zone from ZoneClock, and the private helpers at the end work out
 * which configured component uses each certificate. Saving the HTTPS certificate also pushes the
 * chain to the Appliance and restarts its services.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.client.ApiClient;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.settings.ApiResult;
import com.zenmetor.ubiquitous.settings.SslSettings;
import com.zenmetor.ubiquitous.settings.CertificateInfo;
import com.zenmetor.ubiquitous.settings.CertificateSettings;
import com.zenmetor.ubiquitous.settings.CertificateUsages;
import com.zenmetor.ubiquitous.settings.EnabledDefaults;
import com.zenmetor.ubiquitous.settings.ErrorsResult;
import com.zenmetor.ubiquitous.settings.LdapDirectoryReference;
import com.zenmetor.ubiquitous.settings.LdapSettings;
import com.zenmetor.ubiquitous.settings.NamedItem;
import com.zenmetor.ubiquitous.settings.ProxySettings;
import com.zenmetor.ubiquitous.settings.RadiusDirectoryReference;
import com.zenmetor.ubiquitous.settings.RadiusSettings;
import com.zenmetor.ubiquitous.settings.SyslogModel;
import com.zenmetor.ubiquitous.settings.SystemConfiguration;
import com.zenmetor.ubiquitous.settings.TimeZoneEntry;
import com.zenmetor.ubiquitous.settings.TimeZoneModel;
import com.zenmetor.ubiquitous.config.dto.group.CertificateGroup;
import com.zenmetor.ubiquitous.config.dto.group.HttpsTrustGroup;
import com.zenmetor.ubiquitous.config.dto.group.CertificateRequiredGroup;
import com.zenmetor.ubiquitous.config.dto.group.CertificateValidation;
import com.zenmetor.ubiquitous.config.dto.group.HttpProxyGroup;
import com.zenmetor.ubiquitous.config.dto.group.HttpProxyValidationGroup;
import com.zenmetor.ubiquitous.config.dto.group.LdapGroup;
import com.zenmetor.ubiquitous.config.dto.group.SyslogGroup;
import com.zenmetor.ubiquitous.config.dto.group.ValidationMarker;
import com.zenmetor.ubiquitous.validation.HttpProxyValidator;
import com.zenmetor.ubiquitous.validation.HttpsTrustValidator;
import com.zenmetor.ubiquitous.validation.ProxyConfigValidator;
import com.zenmetor.ubiquitous.validation.TimeZoneValidator;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.appliance.Appliance;
import com.zenmetor.ubiquitous.appliance.CertificateChain;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.certificate.CertificateParser;
import com.zenmetor.ubiquitous.certificate.KeyDecoder;
import com.zenmetor.ubiquitous.certificate.KeyFingerprinter;
import com.zenmetor.ubiquitous.config.AdministrationPanel;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.Encryption;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LdapConfig;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;
import com.zenmetor.ubiquitous.config.RadiusConfiguration;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.ServerConfig;
import com.zenmetor.ubiquitous.config.ServerConfiguration;
import com.zenmetor.ubiquitous.config.ServiceEndpoint;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.SyslogConfig;
import com.zenmetor.ubiquitous.config.TlsClientConfiguration;
import com.zenmetor.ubiquitous.config.TlsConfig;
import com.zenmetor.ubiquitous.config.TlsDirectoryTransport;
import com.zenmetor.ubiquitous.config.TlsConfiguration;
import com.zenmetor.ubiquitous.config.TlsTransportConfiguration;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Both guard annotations apply to every endpoint in the class, because they sit on the class
 * rather than on single methods.
 */
@Authorized
@ConnectorSetupComplete
@Path("setup/settings")
public class SetupSettingsResource {
	/**
	 * Built once when the class loads. Index 0 is the error returned for a certificate/key
	 * mismatch or a GeneralSecurityException in every certificate endpoint. Index 1 is used only
	 * by the mismatch branch of validateRadius.
	 */
	private static final String[] messages = decodeMessages();
	
	/**
	 * Injected by JAX-RS. Handlers read the configuration from it at the start, and writers
	 * replace the whole configuration with one setSettings call built from that snapshot.
	 */
	@Context
	private SettingsStore configStore;
	
	/**
	 * Used only by updateSsl, to install the new chain and restart services, and by
	 * getSystemCertificates, as the source of the system trust certificates.
	 */
	@Context
	private Appliance appliance;
	
	/**
	 * Supplies the current instant and resolves stored zone IDs. Each handler reads now once, so
	 * every certificate in one response is judged against the same moment.
	 */
	@Context
	private ZoneClock clock;
	
	/**
	 * Builds API clients for the proxy and HTTPS trust validators and for getOrganizationName, so
	 * those calls reach the remote API host.
	 */
	@Context
	private ClientFactory clientFactory;
	
	/**
	 * Returns every section in one model by repeating the single-section GETs and adding the two
	 * certificate reports. It expects the loginTc, radius and ldap sections to be present and each
	 * server certificate list to be non-empty, otherwise Optional.get, orElseThrow or getFirst
	 * throws.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public SystemConfiguration getSettings() throws Exception {
		UbiquitousConfig config = this.configStore.getSettings();
		Instant now = this.clock.now();
		// Reads the store again for the zone instead of reusing config. The zone only controls how
		// certificate dates are shown.
		TimeZone tz = this.clock.findZone(this.configStore.getSettings().getSettings().getTimeZone());
		Settings settings = config.getSettings();
		AdministrationPanel panel = settings.getAdministrationPanel();
		// A missing proxy or syslog section becomes null here, whereas the dedicated GET endpoints
		// return an empty model instead.
		ProxySettings httpProxy = settings.getHttpProxy().map(ProxySettings::fromConfiguration).orElse(null);
		CertificateSettings httpsTrust = settings.getHttpsTrust().map((b) -> CertificateSettings.fromConfiguration(b, now, tz)).orElse(new CertificateSettings());
		SyslogModel syslog = settings.getSyslog().map(SyslogModel::fromConfiguration).orElse(null);
		SslSettings ssl = new SslSettings();
		ssl.certificateObjects = panel.getCertificates().stream().map((c) -> (X509Certificate) c).map((c) -> CertificateInfo.fromX509Certificate(c, now, tz)).toList();
		// Only the first certificate of the chain is marked as having the stored private key. The
		// rest of the chain stays unflagged.
		ssl.certificateObjects.getFirst().hasKey = true;
		RadiusSettings radius = new RadiusSettings();
		radius.certificateObjects = config.getSettings().getRadius().get().getTls().getServer().getCertificates().stream().map((e) -> (X509Certificate) e).map((e) -> CertificateInfo.fromX509Certificate(e, now, tz)).toList();
		radius.certificateObjects.getFirst().hasKey = true;
		LdapSettings ldap = new LdapSettings();
		ldap.certificateObjects = config.getSettings().getLdap().get().getTls().getServer().getCertificates().stream().map((f) -> (X509Certificate) f).map((f) -> CertificateInfo.fromX509Certificate(f, now, tz)).toList();
		ldap.certificateObjects.getFirst().hasKey = true;
		TimeZoneEntry currentZone = TimeZoneEntry.fromTimeZone(this.clock.findZone(settings.getTimeZone()), now);
		// Sorts by the offset in force at now, which includes daylight saving, then by ID.
		// getTimeZone sorts by raw offset instead, so a raw +1:00 zone observing DST (offset
		// 7,200,000 ms here) can be listed among the +2:00 zones here but among the +1:00 zones
		// there.
		List<TimeZoneEntry> zones = this.clock.getAvailableZones().stream().sorted(Comparator.comparingInt((TimeZone u) -> u.getOffset(now.toEpochMilli())).thenComparing(TimeZone::getID)).map((u) -> TimeZoneEntry.fromTimeZone(u, now)).collect(Collectors.toList());
		TimeZoneModel timeZoneModel = new TimeZoneModel(currentZone, zones);
		LogintcConfiguration loginTc = this.configStore.getSettings().getLoginTc().orElseThrow();
		// Lists the server-side certificates (HTTPS panel, RADIUS TLS, LDAPS and client
		// certificates) together with the components that present them.
		List<CertificateInfo> certificateUsages = this.buildCertificateUsages(config, now, tz);
		// Takes the non-system path. Every certificate passed in comes from a directory CA or the
		// HTTPS trust list, and those same sources fill the usage maps, so each entry shows at
		// least one usage.
		List<CertificateInfo> trustedCertificates = this.buildCertificateList(getTrustedCertificates(config), config, now, tz, false);
		return new SystemConfiguration(loginTc.getApiHost(), httpProxy, httpsTrust, syslog, ssl, radius, ldap, timeZoneModel, certificateUsages, trustedCertificates);
	}
	
	/**
	 * Returns an empty ProxySettings rather than null when no proxy is configured.
	 */
	@GET
	@Path("http-proxy")
	@Produces(MediaType.APPLICATION_JSON)
	public ProxySettings getHttpProxy() {
		return this.configStore.getSettings().getSettings().getHttpProxy().map(ProxySettings::fromConfiguration).orElseGet(ProxySettings::new);
	}
	
	/**
	 * A null body clears the proxy: validation is skipped, newHttpProxy stays null and
	 * withHttpProxy(null) is saved. Otherwise the body must pass HttpProxyGroup checks, including
	 * a connectivity check through HttpProxyValidator, before anything is written.
	 */
	@PUT
	@Path("http-proxy")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateHttpProxy(ProxySettings proxySettings) throws ConfigurationException {
		UbiquitousConfig config = this.configStore.getSettings();
		Settings settings = config.getSettings();
		// Throws NoSuchElementException if no LoginTC section exists, even when the body is null.
		LogintcConfiguration loginTc = config.getLoginTc().get();
		HttpProxy httpProxy = settings.getHttpProxy().orElse(null);
		HttpTrust httpsTrust = settings.getHttpsTrust().orElse(null);
		Set<ConstraintViolation<ProxySettings>> violations = Set.<ConstraintViolation<ProxySettings>> of();
		if (proxySettings != null) {
			// The existing proxy is passed to both validators, so a body can be judged against
			// what is already saved. Only HttpProxyGroup runs here, while the validations endpoint
			// adds HttpProxyValidationGroup.
			violations = new ValidatorRunner().withConstraintValidator(new ProxyConfigValidator(httpProxy)).withConstraintValidator(new HttpProxyValidator(this.clientFactory, loginTc, httpsTrust)).validate(proxySettings, HttpProxyGroup.class);
		}
		if (violations.isEmpty()) {
			HttpProxy newHttpProxy = null;
			if (proxySettings != null) {
				// With no saved proxy a fresh configuration is built. Otherwise the body is
				// applied to the existing one, which toExistingConfiguration receives.
				newHttpProxy = (httpProxy == null ? proxySettings.toNewConfiguration() : proxySettings.toExistingConfiguration(httpProxy));
			}
			Settings newSettings = settings.withHttpProxy(newHttpProxy);
			this.configStore.setSettings(config.withSettings(newSettings));
		}
		// Either way the body is an ApiResult built from the violations; with none, that result
		// carries no errors and the status is 200.
		return Response.status((violations.isEmpty() ? Status.OK : Status.BAD_REQUEST)).entity(ApiResult.fromViolations(violations)).build();
	}
	
	/**
	 * Dry run of updateHttpProxy that never touches the store. It also runs
	 * HttpProxyValidationGroup and gives HttpProxyValidator the saved proxy as a fourth argument.
	 */
	@POST
	@Path("http-proxy/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateHttpProxy(ProxySettings proxySettings) {
		UbiquitousConfig config = this.configStore.getSettings();
		Settings settings = config.getSettings();
		LogintcConfiguration loginTc = config.getLoginTc().get();
		HttpProxy httpProxy = settings.getHttpProxy().orElse(null);
		HttpTrust httpsTrust = settings.getHttpsTrust().orElse(null);
		Set<ConstraintViolation<ProxySettings>> violations = Set.of();
		// A null body skips validation and gets a 200 with an empty result.
		if (proxySettings != null) {
			violations = new ValidatorRunner().withConstraintValidator(new ProxyConfigValidator(httpProxy)).withConstraintValidator(new HttpProxyValidator(this.clientFactory, loginTc, httpsTrust, httpProxy)).validate(proxySettings, HttpProxyGroup.class, HttpProxyValidationGroup.class);
		}
		if (violations.isEmpty()) {
			return Response.ok(ApiResult.fromViolations(violations)).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
	}
	
	/**
	 * A null body removes the HTTPS trust section. A non-null body only needs to pass
	 * CertificateRequiredGroup; no connection test runs here, unlike the validations endpoint.
	 */
	@PUT
	@Path("https-trust")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateHttpsTrust(CertificateSettings certificateSettings) throws ConfigurationException {
		UbiquitousConfig config = this.configStore.getSettings();
		Settings settings = config.getSettings();
		Set<ConstraintViolation<CertificateSettings>> violations = Set.<ConstraintViolation<CertificateSettings>> of();
		if (certificateSettings != null) {
			violations = new ValidatorRunner().validate(certificateSettings, CertificateRequiredGroup.class);
		}
		if (violations.isEmpty()) {
			HttpTrust httpsTrust = null;
			if (certificateSettings != null) {
				httpsTrust = certificateSettings.toConfiguration();
			}
			Settings newSettings = settings.withHttpsTrust(httpsTrust);
			this.configStore.setSettings(config.withSettings(newSettings));
		}
		return Response.status((violations.isEmpty() ? Status.OK : Status.BAD_REQUEST)).entity(ApiResult.fromViolations(violations)).build();
	}
	
	/**
	 * Dry run that adds HttpsTrustGroup and HttpsTrustValidator. The validator gets the saved
	 * proxy, so a trust test would go through the same proxy the connector would use.
	 */
	@POST
	@Path("https-trust/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateHttpsTrust(CertificateSettings certificateSettings) {
		UbiquitousConfig config = this.configStore.getSettings();
		Settings settings = config.getSettings();
		// Throws if the LoginTC section is missing, before the body is examined.
		LogintcConfiguration loginTc = config.getLoginTc().get();
		HttpProxy httpProxy = settings.getHttpProxy().orElse(null);
		Set<ConstraintViolation<CertificateSettings>> violations = Set.<ConstraintViolation<CertificateSettings>> of();
		if (certificateSettings != null) {
			violations = new ValidatorRunner().withConstraintValidator(new HttpsTrustValidator(this.clientFactory, loginTc, httpProxy)).validate(certificateSettings, CertificateRequiredGroup.class, HttpsTrustGroup.class);
		}
		if (violations.isEmpty()) {
			return Response.ok(ApiResult.fromViolations(violations)).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
	}
	
	/**
	 * Certificate dates are shown in the configured zone, and a missing trust section yields an
	 * empty CertificateSettings.
	 */
	@GET
	@Path("https-trust")
	@Produces(MediaType.APPLICATION_JSON)
	public CertificateSettings getHttpsTrust() {
		Settings settings = this.configStore.getSettings().getSettings();
		Instant now = this.clock.now();
		TimeZone tz = this.clock.findZone(settings.getTimeZone());
		return settings.getHttpsTrust().map((v) -> CertificateSettings.fromConfiguration(v, now, tz)).orElse(new CertificateSettings());
	}
	
	@GET
	@Path("syslog")
	@Produces(MediaType.APPLICATION_JSON)
	public SyslogModel getSyslog() {
		return this.configStore.getSettings().getSettings().getSyslog().map(SyslogModel::fromConfiguration).orElseGet(SyslogModel::new);
	}
	
	/**
	 * A body is required, since enabled is read from it at once. A disabled model skips validation
	 * and saves a null syslog section, so turning syslog off drops the stored host, port,
	 * transport and facility.
	 */
	@PUT
	@Path("syslog")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSyslog(SyslogModel syslogModel) throws ConfigurationException {
		boolean enable = syslogModel.enabled;
		if (enable) {
			Set<ConstraintViolation<SyslogModel>> violations = new ValidatorRunner().validate(syslogModel, SyslogGroup.class);
			// Validation decides whether to continue; any violation returns 400 before the store
			// is touched.
			enable = violations.isEmpty();
			if (!enable) {
				return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
			}
			// Only reached after validation passed with enabled true, so enable ends up true
			// again.
			enable = syslogModel.enabled;
		}
		SyslogConfig syslogConfig = (enable ? new SyslogConfig(syslogModel.host, Integer.valueOf(syslogModel.port), syslogModel.transport, syslogModel.facility) : null);
		Settings newSettings = this.configStore.getSettings().getSettings().withSyslog(syslogConfig);
		UbiquitousConfig config = this.configStore.getSettings().withSettings(newSettings);
		this.configStore.setSettings(config);
		// Success returns an EnabledDefaults body rather than an ApiResult, unlike the proxy,
		// trust and time-zone updates.
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	@POST
	@Path("syslog/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateSyslog(SyslogModel syslogModel) {
		// Disabled settings are accepted without checking the other fields, matching updateSyslog,
		// which stores nothing in that case.
		if (!syslogModel.enabled) {
			return Response.ok(new EnabledDefaults()).build();
		}
		Set<ConstraintViolation<SyslogModel>> violations = new ValidatorRunner().validate(syslogModel, SyslogGroup.class);
		if (violations.isEmpty()) {
			return Response.ok(ApiResult.fromViolations(violations)).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
	}
	
	/**
	 * Same view of the administration panel chain as in getSettings. getFirst throws if the panel
	 * has no certificates.
	 */
	@GET
	@Path("ssl")
	@Produces(MediaType.APPLICATION_JSON)
	public SslSettings getSsl() {
		UbiquitousConfig config = this.configStore.getSettings();
		Instant now = this.clock.now();
		TimeZone tz = this.clock.findZone(this.configStore.getSettings().getSettings().getTimeZone());
		AdministrationPanel panel = config.getSettings().getAdministrationPanel();
		SslSettings ssl = new SslSettings();
		ssl.certificateObjects = panel.getCertificates().stream().map((c) -> (X509Certificate) c).map((c) -> CertificateInfo.fromX509Certificate(c, now, tz)).toList();
		ssl.certificateObjects.getFirst().hasKey = true;
		return ssl;
	}
	
	/**
	 * Bean validation runs first. The certificates are decoded, and the key comes from the body if
	 * given, otherwise from the stored panel key. The key must match the chain before the config
	 * is saved, the appliance gets the new chain and its services restart.
	 */
	@PUT
	@Path("ssl")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSsl(SslSettings ssl) throws Exception {
		UbiquitousConfig config = this.configStore.getSettings();
		Set<ConstraintViolation<SslSettings>> violations = new ValidatorRunner().validate(ssl, CertificateValidation.class);
		if (!violations.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
		}
		CertificateParser parser = new CertificateParser();
		KeyDecoder keyDecoder = new KeyDecoder();
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(ssl.certificates);
			PrivateKey key;
			if (ssl.key != null) {
				key = parser.decodePrivateKey(ssl.key);
			} else {
				// Omitting the key keeps the saved one. KeyDecoder reverses the KeyFingerprinter
				// encoding that this method stores below, and the cast assumes that decoding
				// yields a PrivateKey.
				key = (PrivateKey) keyDecoder.decode(config.getSettings().getAdministrationPanel().getKey().getBytes());
			}
			// A chain that doesn't match the key is rejected before anything is written.
			if (!CertificateUtil.signatureMatches(certs, key)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
			}
			KeyFingerprinter fingerprinter = new KeyFingerprinter();
			// The encoded key, wrapped in a Secret, is what the panel stores. The keyless branch
			// above decodes it on a later update.
			byte[] rawCheck = fingerprinter.encode(key);
			Secret check = new Secret(rawCheck);
			Settings basic = config.getSettings();
			AdministrationPanel panel = new AdministrationPanel(certs, check);
			Settings newSettings = basic.withAdministrationPanel(panel);
			UbiquitousConfig newConfig = config.withSettings(newSettings);
			// The store is written before the appliance is touched. If setCertificateChain or
			// restartServices throws, the new configuration is already saved.
			this.configStore.setSettings(newConfig);
			this.appliance.setCertificateChain(new CertificateChain(certs, key));
			this.appliance.restartServices();
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	/**
	 * Runs the same decode, key selection and match check as updateSsl but stores nothing and
	 * restarts nothing.
	 */
	@POST
	@Path("ssl/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateSsl(SslSettings ssl) {
		UbiquitousConfig config = this.configStore.getSettings();
		CertificateParser parser = new CertificateParser();
		KeyDecoder keyDecoder = new KeyDecoder();
		Set<ConstraintViolation<SslSettings>> violations = new ValidatorRunner().validate(ssl, CertificateValidation.class);
		if (!violations.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
		}
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(ssl.certificates);
			PrivateKey key;
			if (ssl.key != null) {
				key = parser.decodePrivateKey(ssl.key);
			} else {
				key = (PrivateKey) keyDecoder.decode(config.getSettings().getAdministrationPanel().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, key)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
			}
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	/**
	 * Throws NoSuchElementException if no RADIUS section exists or its server chain is empty. Only
	 * the first certificate is marked as holding the key.
	 */
	@GET
	@Path("radius")
	@Produces(MediaType.APPLICATION_JSON)
	public RadiusSettings getRadius() {
		UbiquitousConfig config = this.configStore.getSettings();
		Instant now = this.clock.now();
		TimeZone tz = this.clock.findZone(this.configStore.getSettings().getSettings().getTimeZone());
		RadiusConfiguration radiusConfig = config.getSettings().getRadius().orElseThrow();
		RadiusSettings radius = new RadiusSettings();
		radius.certificateObjects = radiusConfig.getTls().getServer().getCertificates().stream().map((e) -> (X509Certificate) e).map((e) -> CertificateInfo.fromX509Certificate(e, now, tz)).toList();
		radius.certificateObjects.getFirst().hasKey = true;
		return radius;
	}
	
	/**
	 * Same flow as updateSsl but for the RADIUS TLS server, validated against CertificateGroup. It
	 * only writes the store; there is no appliance call or restart.
	 */
	@PUT
	@Path("radius")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateRadius(RadiusSettings radius) throws Exception {
		UbiquitousConfig config = this.configStore.getSettings();
		Set<ConstraintViolation<RadiusSettings>> violations = new ValidatorRunner().validate(radius, CertificateGroup.class);
		if (!violations.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
		}
		CertificateParser parser = new CertificateParser();
		KeyDecoder keyDecoder = new KeyDecoder();
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(radius.certificates);
			PrivateKey key;
			if (radius.key != null) {
				key = parser.decodePrivateKey(radius.key);
			} else {
				// Without a new key, the stored RADIUS server key is decoded, which requires a
				// RADIUS section to exist.
				key = (PrivateKey) keyDecoder.decode(config.getSettings().getRadius().orElseThrow().getTls().getServer().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, key)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
			}
			KeyFingerprinter fingerprinter = new KeyFingerprinter();
			byte[] rawCheck = fingerprinter.encode(key);
			Secret check = new Secret(rawCheck);
			Settings basic = config.getSettings();
			// The RADIUS section is rebuilt from the decoded certificates and the encoded key
			// alone.
			Settings newSettings = basic.withRadius(new RadiusConfiguration(new TlsConfiguration(new ServerConfiguration(certs, check))));
			UbiquitousConfig newConfig = config.withSettings(newSettings);
			this.configStore.setSettings(newConfig);
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	/**
	 * Dry run of updateRadius. A key mismatch here returns message index 1, while decode failures
	 * return index 0.
	 */
	@POST
	@Path("radius/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateRadius(RadiusSettings radius) {
		UbiquitousConfig config = this.configStore.getSettings();
		Set<ConstraintViolation<RadiusSettings>> violations = new ValidatorRunner().validate(radius, CertificateGroup.class);
		if (!violations.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
		}
		CertificateParser parser = new CertificateParser();
		KeyDecoder keyDecoder = new KeyDecoder();
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(radius.certificates);
			PrivateKey key;
			if (radius.key != null) {
				key = parser.decodePrivateKey(radius.key);
			} else {
				key = (PrivateKey) keyDecoder.decode(config.getSettings().getRadius().orElseThrow().getTls().getServer().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, key)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[1])).build();
			}
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	/**
	 * Throws if the LDAP section is missing or its server chain is empty. Only the first
	 * certificate is marked as holding the key.
	 */
	@GET
	@Path("ldap")
	@Produces(MediaType.APPLICATION_JSON)
	public LdapSettings getLdap() {
		UbiquitousConfig config = this.configStore.getSettings();
		Instant now = this.clock.now();
		TimeZone tz = this.clock.findZone(this.configStore.getSettings().getSettings().getTimeZone());
		LdapConfig ldapConfig = config.getSettings().getLdap().orElseThrow();
		LdapSettings ldap = new LdapSettings();
		ldap.certificateObjects = ldapConfig.getTls().getServer().getCertificates().stream().map((f) -> (X509Certificate) f).map((f) -> CertificateInfo.fromX509Certificate(f, now, tz)).toList();
		ldap.certificateObjects.getFirst().hasKey = true;
		return ldap;
	}
	
	/**
	 * Same flow as updateRadius for the LDAPS server certificate, validated with LdapGroup. It
	 * only writes the store.
	 */
	@PUT
	@Path("ldap")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateLdap(LdapSettings ldap) throws Exception {
		UbiquitousConfig config = this.configStore.getSettings();
		Set<ConstraintViolation<LdapSettings>> violations = new ValidatorRunner().validate(ldap, LdapGroup.class);
		if (!violations.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
		}
		CertificateParser parser = new CertificateParser();
		KeyDecoder keyDecoder = new KeyDecoder();
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(ldap.certificates);
			PrivateKey key;
			if (ldap.key != null) {
				key = parser.decodePrivateKey(ldap.key);
			} else {
				// Without a new key, the stored LDAP server key is decoded, which requires an LDAP
				// section.
				key = (PrivateKey) keyDecoder.decode(config.getSettings().getLdap().orElseThrow().getTls().getServer().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, key)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
			}
			KeyFingerprinter fingerprinter = new KeyFingerprinter();
			byte[] rawCheck = fingerprinter.encode(key);
			Secret check = new Secret(rawCheck);
			Settings basic = config.getSettings();
			// The LDAP section is rebuilt from the decoded certificates and the encoded key alone.
			Settings newSettings = basic.withLdap(new LdapConfig(new TlsConfig(new ServerConfig(certs, check))));
			UbiquitousConfig newConfig = config.withSettings(newSettings);
			this.configStore.setSettings(newConfig);
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	/**
	 * Dry run of updateLdap. Every failure returns message index 0.
	 */
	@POST
	@Path("ldap/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateLdap(LdapSettings ldap) {
		UbiquitousConfig config = this.configStore.getSettings();
		Set<ConstraintViolation<LdapSettings>> violations = new ValidatorRunner().validate(ldap, LdapGroup.class);
		if (!violations.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
		}
		CertificateParser parser = new CertificateParser();
		KeyDecoder keyDecoder = new KeyDecoder();
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(ldap.certificates);
			PrivateKey key;
			if (ldap.key != null) {
				key = parser.decodePrivateKey(ldap.key);
			} else {
				key = (PrivateKey) keyDecoder.decode(config.getSettings().getLdap().orElseThrow().getTls().getServer().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, key)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
			}
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	/**
	 * Orders zones by raw offset, ignoring daylight saving, then by ID. getSettings orders by the
	 * offset at now, so the two lists can differ.
	 */
	@GET
	@Path("time-zone")
	@Produces(MediaType.APPLICATION_JSON)
	public TimeZoneModel getTimeZone() {
		Instant now = this.clock.now();
		Settings settings = this.configStore.getSettings().getSettings();
		TimeZoneEntry currentZone = TimeZoneEntry.fromTimeZone(this.clock.findZone(settings.getTimeZone()), now);
		List<TimeZoneEntry> zones = this.clock.getAvailableZones().stream().sorted(Comparator.comparingInt(TimeZone::getRawOffset).thenComparing(TimeZone::getID)).map((tz) -> TimeZoneEntry.fromTimeZone(tz, now)).collect(Collectors.toList());
		return new TimeZoneModel(currentZone, zones);
	}
	
	/**
	 * TimeZoneValidator, given the clock, checks the model under ValidationMarker. Only when that
	 * passes is the zone saved.
	 */
	@PUT
	@Path("time-zone")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateTimeZone(TimeZoneModel timeZoneModel) throws ConfigurationException {
		UbiquitousConfig config = this.configStore.getSettings();
		Settings settings = config.getSettings();
		Set<ConstraintViolation<TimeZoneModel>> violations = new ValidatorRunner().withConstraintValidator(new TimeZoneValidator(this.clock)).validate(timeZoneModel, ValidationMarker.class);
		if (violations.isEmpty()) {
			// TimeZone.getTimeZone returns GMT for an ID it doesn't know, so passing through getID
			// stores a normalised ID. The validator runs first.
			Settings newSettings = settings.withTimeZone(java.util.TimeZone.getTimeZone(timeZoneModel.current.id).getID());
			this.configStore.setSettings(config.withSettings(newSettings));
		}
		return Response.status((violations.isEmpty() ? Status.OK : Status.BAD_REQUEST)).entity(ApiResult.fromViolations(violations)).build();
	}
	
	/**
	 * Builds a client from the stored API host, key, proxy and HTTPS trust and makes one remote
	 * call. Any failure propagates as an exception instead of a 400.
	 */
	@GET
	@Path("organization-name")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOrganizationName() throws Exception {
		LogintcConfiguration loginTc = this.configStore.getSettings().getLoginTc().orElseThrow();
		HttpProxy httpProxy = this.configStore.getSettings().getSettings().getHttpProxy().orElse(null);
		HttpTrust httpsTrust = this.configStore.getSettings().getSettings().getHttpsTrust().orElse(null);
		ApiClient api = this.clientFactory.create(loginTc.getApiHost(), loginTc.getApiKey().asText(), httpProxy, httpsTrust);
		return Response.status(Status.OK).entity(new NamedItem(api.getOrganization().getName())).build();
	}
	
	/**
	 * Lists the appliance's system trust certificates. With system=true every entry gets the same
	 * usages.
	 */
	@GET
	@Path("certificates/system")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSystemCertificates() {
		UbiquitousConfig config = this.configStore.getSettings();
		Instant now = this.clock.now();
		TimeZone tz = this.clock.findZone(this.configStore.getSettings().getSettings().getTimeZone());
		List<CertificateInfo> certificates = this.buildCertificateList(this.appliance.getCertificates().stream().map((c) -> (Certificate) c).collect(Collectors.toSet()), config, now, tz, true);
		return Response.status(Status.OK).entity(certificates).build();
	}
	
	/**
	 * Union of the CA certificates of encrypted LDAP-style directories, of RADIUS directories
	 * using a TLS transport, and of the HTTPS trust list. The Set merges a certificate shared by
	 * several sources, since Certificate.equals compares encoded forms.
	 */
	private Set<Certificate> getTrustedCertificates(UbiquitousConfig config) {
		Set<Certificate> certs = new HashSet<Certificate>();
		Set<Certificate> dirCerts = config.getDirectories().stream().filter((d) -> d instanceof DirectoryConfig).map((d) -> (DirectoryConfig) d).flatMap((d) -> d.getConnection().getEncryption().getCertificates().stream()).collect(Collectors.toSet());
		certs.addAll(dirCerts);
		Set<Certificate> radiusDirCerts = config.getDirectories().stream().filter((d) -> d instanceof EndpointTarget).map((d) -> (EndpointTarget) d).filter((d) -> d.getTransport() instanceof TlsDirectoryTransport).flatMap((d) -> ((TlsDirectoryTransport) d.getTransport()).getCa().getCertificates().stream()).collect(Collectors.toSet());
		certs.addAll(radiusDirCerts);
		if (config.getSettings().getHttpsTrust().isPresent()) {
			certs.addAll(new HashSet<Certificate>(config.getSettings().getHttpsTrust().get().getCertificates()));
		}
		return certs;
	}
	
	/**
	 * Reports the certificates this connector presents, either as a server or as a TLS client, and
	 * flags which components use each one. It expects the radius and ldap sections to be present.
	 */
	private List<CertificateInfo> buildCertificateUsages(UbiquitousConfig config, Instant now, TimeZone tz) {
		Set<Certificate> certs = new HashSet<Certificate>();
		List<X509Certificate> panelCertificates = config.getSettings().getAdministrationPanel().getCertificates();
		certs.addAll(panelCertificates);
		List<X509Certificate> radiusCertificates = config.getSettings().getRadius().get().getTls().getServer().getCertificates();
		certs.addAll(radiusCertificates);
		List<X509Certificate> ldapCertificates = config.getSettings().getLdap().get().getTls().getServer().getCertificates();
		certs.addAll(ldapCertificates);
		// Maps each client certificate to every RADIUS directory presenting it. A directory
		// appears once per listed certificate, so a certificate listed twice for one target adds
		// that target twice.
		Map<Certificate, List<EndpointTarget>> radiusDirectories = new HashMap<Certificate, List<EndpointTarget>>();
		List<EndpointTarget> targets = config.getDirectories().stream().filter((d) -> d instanceof EndpointTarget).map((d) -> (EndpointTarget) d).toList();
		for (EndpointTarget d : targets) {
			ServiceEndpoint e = d.getTransport();
			if (e instanceof TlsDirectoryTransport) {
				for (Certificate cert : ((TlsDirectoryTransport) e).getClient().getCertificates()) {
					if (!radiusDirectories.containsKey(cert)) {
						radiusDirectories.put(cert, new ArrayList<EndpointTarget>());
					}
					radiusDirectories.get(cert).add(d);
				}
			}
		}
		certs.addAll(radiusDirectories.keySet());
		// Same multimap for RADIUS endpoints, built from each endpoint's TLS client entries.
		// Endpoints without a TLS transport contribute nothing.
		Map<Certificate, List<RadiusEndpoint>> radiusEndpoints = new HashMap<Certificate, List<RadiusEndpoint>>();
		for (RadiusEndpoint e : config.getRadiusEndpoints()) {
			Optional<TlsTransportConfiguration> c = e.getClient().getTransports().getTls();
			if (c.isPresent()) {
				for (TlsClientConfiguration client : c.get().getClients()) {
					X509Certificate x = client.getCertificate();
					if (!radiusEndpoints.containsKey(x)) {
						radiusEndpoints.put(x, new ArrayList<RadiusEndpoint>());
					}
					radiusEndpoints.get(x).add(e);
				}
			}
		}
		certs.addAll(radiusEndpoints.keySet());
		// Orders by subject DN string, then by notBefore, so renewals of one subject appear oldest
		// first. Every element is cast to X509Certificate, so a certificate of another type would
		// throw ClassCastException.
		Comparator<Object> subjectThenNotBefore = Comparator.comparing((c) -> ((X509Certificate) c).getSubjectX500Principal().getName()).thenComparing((c) -> ((X509Certificate) c).getNotBefore().toInstant());
		List<CertificateInfo> entries = new ArrayList<CertificateInfo>();
		for (X509Certificate certificate : certs.stream().map((c) -> (X509Certificate) c).sorted(subjectThenNotBefore).toList()) {
			CertificateInfo crt = CertificateInfo.fromX509Certificate(certificate, now, tz);
			crt.usages = new CertificateUsages();
			// The server flags compare with List.contains, which relies on equals. One certificate
			// can carry several flags if it is reused, for example both for HTTPS and for LDAPS.
			if (panelCertificates.contains(certificate)) {
				crt.usages.serverHttps = true;
			}
			if (radiusCertificates.contains(certificate)) {
				crt.usages.serverRadiusTls = true;
			}
			if (ldapCertificates.contains(certificate)) {
				crt.usages.serverLdaps = true;
			}
			// A certificate absent from either map gets an empty list instead of null.
			crt.usages.clientRadiusDirectories = radiusDirectories.getOrDefault(certificate, List.of()).stream().map(RadiusDirectoryReference::fromConfiguration).toList();
			crt.usages.clientRadiusEndpoints = radiusEndpoints.getOrDefault(certificate, List.of()).stream().map(com.zenmetor.ubiquitous.settings.RadiusEndpoint::fromConfiguration).toList();
			entries.add(crt);
		}
		return entries;
	}
	
	/**
	 * Two modes. With system=true the input is the system trust store, and every entry gets the
	 * same usages. With false, usages are looked up per certificate in maps built from the
	 * directory CAs and the HTTPS trust list.
	 */
	private List<CertificateInfo> buildCertificateList(Set<Certificate> systemCertificates, UbiquitousConfig config, Instant now, TimeZone tz, boolean system) {
		Set<Certificate> certs = new HashSet<Certificate>(systemCertificates);
		List<DirectoryConfig> loginTcDirectories = new ArrayList<DirectoryConfig>();
		Map<Certificate, List<DirectoryConfig>> loginTc = new HashMap<Certificate, List<DirectoryConfig>>();
		// The list of encrypted directories is read only in system mode, and the per-certificate
		// map is filled only outside it.
		for (DirectoryConfig d : config.getDirectories().stream().filter((dir) -> dir instanceof DirectoryConfig).map((dir) -> (DirectoryConfig) dir).toList()) {
			Encryption e = d.getConnection().getEncryption();
			if (e.isEnabled()) {
				loginTcDirectories.add(d);
			}
			if (!system) {
				for (Certificate cert : e.getCertificates()) {
					if (!loginTc.containsKey(cert)) {
						loginTc.put(cert, new ArrayList<DirectoryConfig>());
					}
					loginTc.get(cert).add(d);
				}
			}
		}
		List<EndpointTarget> targets = new ArrayList<EndpointTarget>();
		Map<Certificate, List<EndpointTarget>> radiusDirectories = new HashMap<Certificate, List<EndpointTarget>>();
		for (EndpointTarget d : config.getDirectories().stream().filter((dir) -> dir instanceof EndpointTarget).map((dir) -> (EndpointTarget) dir).toList()) {
			ServiceEndpoint e = d.getTransport();
			if (e instanceof TlsDirectoryTransport) {
				TlsDirectoryTransport tls = (TlsDirectoryTransport) e;
				// Only RADIUS directories whose CA trusts system certificates count as
				// system-certificate users.
				if (tls.getCa().getUseSystemCertificates()) {
					targets.add(d);
				}
				if (!system) {
					for (Certificate cert : tls.getCa().getCertificates()) {
						if (!radiusDirectories.containsKey(cert)) {
							radiusDirectories.put(cert, new ArrayList<EndpointTarget>());
						}
						radiusDirectories.get(cert).add(d);
					}
				}
			}
		}
		// Defaults to true, so with no HTTPS trust section every system certificate is marked as
		// used for the LoginTC API host and services. With a section, its useSystemCertificates
		// flag decides.
		boolean httpCertificates = true;
		Set<Certificate> httpsCertificates = new HashSet<Certificate>();
		if (config.getSettings().getHttpsTrust().isPresent()) {
			httpCertificates = config.getSettings().getHttpsTrust().get().isUseSystemCertificates();
			httpsCertificates.addAll(config.getSettings().getHttpsTrust().get().getCertificates());
		}
		Comparator<Object> subjectThenNotBefore = Comparator.comparing((c) -> ((X509Certificate) c).getSubjectX500Principal().getName()).thenComparing((c) -> ((X509Certificate) c).getNotBefore().toInstant());
		List<CertificateInfo> entries = new ArrayList<CertificateInfo>();
		// Each certificate is added exactly once on every path, through either a continue or the
		// final add, so the result has one entry per input certificate.
		for (X509Certificate certificate : certs.stream().map((c) -> (X509Certificate) c).sorted(subjectThenNotBefore).toList()) {
			CertificateInfo crt = CertificateInfo.fromX509Certificate(certificate, now, tz);
			crt.usages = new CertificateUsages();
			if (system) {
				crt.usages.caLdapDirectories = loginTcDirectories.stream().map(LdapDirectoryReference::fromConfiguration).toList();
				crt.usages.caRadiusDirectories = targets.stream().map(RadiusDirectoryReference::fromConfiguration).toList();
				if (httpCertificates) {
					crt.usages.caLogintcApiHost = true;
					crt.usages.caLogintcServices = true;
					entries.add(crt);
					continue;
				} else {
					entries.add(crt);
					continue;
				}
			} else {
				crt.usages.caLdapDirectories = loginTc.getOrDefault(certificate, List.of()).stream().map(LdapDirectoryReference::fromConfiguration).toList();
				crt.usages.caRadiusDirectories = radiusDirectories.getOrDefault(certificate, List.of()).stream().map(RadiusDirectoryReference::fromConfiguration).toList();
				// Outside system mode the API host and services flags are set only for
				// certificates in the HTTPS trust list.
				if (!httpsCertificates.contains(certificate)) {
					entries.add(crt);
					continue;
				}
				crt.usages.caLogintcApiHost = true;
				crt.usages.caLogintcServices = true;
			}
			entries.add(crt);
		}
		return entries;
	}
	
	// Unpacks the XOR-masked message table; every entry after the first is prefixed with its length.
	private static String[] decodeMessages() {
		// Has room for two messages; count moves on by one for each segment decoded.
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Length of the first segment. Later lengths are read from the packed text itself.
		char segmentLength = 40;
		// Starts at -1 so the increment at the top of the loop lands on 0 for the first segment
		// and, later, steps over each length character.
		int offset = -1;
		while (true) {
			offset++;
			// With the first length 40, this pass reads characters 0 to 39. The next pass starts
			// at 41, after the length character at 40.
			char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// The mask index restarts at 0 for each segment, so the seven-value cycle is keyed
				// to the position within a segment, not in the packed text.
				switch (index % 7) {
				case 0:
					mask = 13;
					break;
				case 1:
					mask = 116;
					break;
				case 2:
					mask = 68;
					break;
				case 3:
					mask = 124;
					break;
				case 4:
					mask = 90;
					break;
				case 5:
					mask = 106;
					break;
				default:
					mask = 96;
					break;
				}
				// Each character is XORed with 2 combined with the mask chosen above, and XOR
				// applied twice gives back the original value.
				chars[index] = (char) (chars[index] ^ (2 ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// Stops once the offset reaches the end. Otherwise the character at the new offset
			// gives the next segment's length.
			if ((offset += segmentLength) < packedLength) {
				segmentLength = packed.charAt(offset);
				continue;
			}
			return decoded;
		}
	}
	
}
