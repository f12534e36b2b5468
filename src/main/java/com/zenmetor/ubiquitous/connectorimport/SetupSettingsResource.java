package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.client.ApiClient;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.settings.ApiResult;
import com.zenmetor.ubiquitous.settings.CertificateBundle2;
import com.zenmetor.ubiquitous.settings.CertificateInfo;
import com.zenmetor.ubiquitous.settings.CertificateSettings;
import com.zenmetor.ubiquitous.settings.ConnectionSettings2;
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
import com.zenmetor.ubiquitous.config.dto.group.CertificateGroup2;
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
import com.zenmetor.ubiquitous.config.TlsConfig2;
import com.zenmetor.ubiquitous.config.TlsConfiguration;
import com.zenmetor.ubiquitous.config.TlsConfiguration2;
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

@Authorized
@ConnectorSetupComplete
@Path("setup/settings")
public class SetupSettingsResource {
	private static final String[] messages = decodeMessages();
	
	@Context
	private SettingsStore configStore;
	
	@Context
	private Appliance appliance;
	
	@Context
	private ZoneClock clock;
	
	@Context
	private ClientFactory clientFactory;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public SystemConfiguration getSettings() throws Exception {
		UbiquitousConfig z = this.configStore.getSettings();
		Instant i = this.clock.now();
		TimeZone tz = this.clock.findZone(this.configStore.getSettings().getSettings().getTimeZone());
		Settings s = z.getSettings();
		AdministrationPanel panel = s.getAdministrationPanel();
		ProxySettings h = s.getHttpProxy().map(ProxySettings::fromConfiguration).orElse(null);
		CertificateSettings t = s.getHttpsTrust().map((b) -> CertificateSettings.fromConfiguration(b, i, tz)).orElse(new CertificateSettings());
		SyslogModel y = s.getSyslog().map(SyslogModel::fromConfiguration).orElse(null);
		CertificateBundle2 v = new CertificateBundle2();
		v.certificateObjects = panel.getCertificates().stream().map((c) -> (X509Certificate) c).map((c) -> CertificateInfo.fromX509Certificate(c, i, tz)).toList();
		v.certificateObjects.getFirst().hasKey = true;
		RadiusSettings d = new RadiusSettings();
		d.certificateObjects = z.getSettings().getRadius().get().getTls().getServer().getCertificates().stream().map((e) -> (X509Certificate) e).map((e) -> CertificateInfo.fromX509Certificate(e, i, tz)).toList();
		d.certificateObjects.getFirst().hasKey = true;
		LdapSettings j = new LdapSettings();
		j.certificateObjects = z.getSettings().getLdap().get().getTls().getServer().getCertificates().stream().map((f) -> (X509Certificate) f).map((f) -> CertificateInfo.fromX509Certificate(f, i, tz)).toList();
		j.certificateObjects.getFirst().hasKey = true;
		TimeZoneEntry x = TimeZoneEntry.fromTimeZone(this.clock.findZone(s.getTimeZone()), i);
		List<TimeZoneEntry> p = this.clock.getAvailableZones().stream().sorted(Comparator.comparingInt((TimeZone u) -> u.getOffset(i.toEpochMilli())).thenComparing(TimeZone::getID)).map((u) -> TimeZoneEntry.fromTimeZone(u, i)).collect(Collectors.toList());
		TimeZoneModel w = new TimeZoneModel(x, p);
		LogintcConfiguration l = this.configStore.getSettings().getLoginTc().orElseThrow();
		List<CertificateInfo> g = this.buildCertificateUsages(z, i, tz);
		List<CertificateInfo> k = this.buildCertificateList(getTrustedCertificates(z), z, i, tz, false);
		return new SystemConfiguration(l.getApiHost(), h, t, y, v, d, j, w, g, k);
	}
	
	@GET
	@Path("http-proxy")
	@Produces(MediaType.APPLICATION_JSON)
	public ProxySettings getHttpProxy() {
		return this.configStore.getSettings().getSettings().getHttpProxy().map(ProxySettings::fromConfiguration).orElseGet(ProxySettings::new);
	}
	
	@PUT
	@Path("http-proxy")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateHttpProxy(ProxySettings pse) throws ConfigurationException {
		UbiquitousConfig z = this.configStore.getSettings();
		Settings s = z.getSettings();
		LogintcConfiguration l = z.getLoginTc().get();
		HttpProxy h = s.getHttpProxy().orElse(null);
		HttpTrust t = s.getHttpsTrust().orElse(null);
		Set<ConstraintViolation<ProxySettings>> v = Set.<ConstraintViolation<ProxySettings>> of();
		if (pse != null) {
			v = new ValidatorRunner().withConstraintValidator(new ProxyConfigValidator(h)).withConstraintValidator(new HttpProxyValidator(this.clientFactory, l, t)).validate(pse, HttpProxyGroup.class);
		}
		if (v.isEmpty()) {
			HttpProxy h2 = null;
			if (pse != null) {
				h2 = (h == null ? pse.toNewConfiguration() : pse.toExistingConfiguration(h));
			}
			Settings s2 = s.withHttpProxy(h2);
			this.configStore.setSettings(z.withSettings(s2));
		}
		return Response.status((v.isEmpty() ? Status.OK : Status.BAD_REQUEST)).entity(ApiResult.fromViolations(v)).build();
	}
	
	@POST
	@Path("http-proxy/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateHttpProxy(ProxySettings pse) {
		UbiquitousConfig z = this.configStore.getSettings();
		Settings s = z.getSettings();
		LogintcConfiguration l = z.getLoginTc().get();
		HttpProxy h = s.getHttpProxy().orElse(null);
		HttpTrust t = s.getHttpsTrust().orElse(null);
		Set<ConstraintViolation<ProxySettings>> v = Set.of();
		if (pse != null) {
			v = new ValidatorRunner().withConstraintValidator(new ProxyConfigValidator(h)).withConstraintValidator(new HttpProxyValidator(this.clientFactory, l, t, h)).validate(pse, HttpProxyGroup.class, HttpProxyValidationGroup.class);
		}
		if (v.isEmpty()) {
			return Response.ok(ApiResult.fromViolations(v)).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(v)).build();
	}
	
	@PUT
	@Path("https-trust")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateHttpsTrust(CertificateSettings cse) throws ConfigurationException {
		UbiquitousConfig z = this.configStore.getSettings();
		Settings s = z.getSettings();
		Set<ConstraintViolation<CertificateSettings>> v = Set.<ConstraintViolation<CertificateSettings>> of();
		if (cse != null) {
			v = new ValidatorRunner().validate(cse, CertificateRequiredGroup.class);
		}
		if (v.isEmpty()) {
			HttpTrust t = null;
			if (cse != null) {
				t = cse.toConfiguration();
			}
			Settings s2 = s.withHttpsTrust(t);
			this.configStore.setSettings(z.withSettings(s2));
		}
		return Response.status((v.isEmpty() ? Status.OK : Status.BAD_REQUEST)).entity(ApiResult.fromViolations(v)).build();
	}
	
	@POST
	@Path("https-trust/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateHttpsTrust(CertificateSettings cse) {
		UbiquitousConfig z = this.configStore.getSettings();
		Settings s = z.getSettings();
		LogintcConfiguration l = z.getLoginTc().get();
		HttpProxy h = s.getHttpProxy().orElse(null);
		Set<ConstraintViolation<CertificateSettings>> v = Set.<ConstraintViolation<CertificateSettings>> of();
		if (cse != null) {
			v = new ValidatorRunner().withConstraintValidator(new HttpsTrustValidator(this.clientFactory, l, h)).validate(cse, CertificateRequiredGroup.class, CertificateGroup2.class);
		}
		if (v.isEmpty()) {
			return Response.ok(ApiResult.fromViolations(v)).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(v)).build();
	}
	
	@GET
	@Path("https-trust")
	@Produces(MediaType.APPLICATION_JSON)
	public CertificateSettings getHttpsTrust() {
		Settings s = this.configStore.getSettings().getSettings();
		Instant i = this.clock.now();
		TimeZone tz = this.clock.findZone(s.getTimeZone());
		return s.getHttpsTrust().map((v) -> CertificateSettings.fromConfiguration(v, i, tz)).orElse(new CertificateSettings());
	}
	
	@GET
	@Path("syslog")
	@Produces(MediaType.APPLICATION_JSON)
	public SyslogModel getSyslog() {
		return this.configStore.getSettings().getSettings().getSyslog().map(SyslogModel::fromConfiguration).orElseGet(SyslogModel::new);
	}
	
	@PUT
	@Path("syslog")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSyslog(SyslogModel lm) throws ConfigurationException {
		boolean enable = lm.enabled;
		if (enable) {
			Set<ConstraintViolation<SyslogModel>> v = new ValidatorRunner().validate(lm, SyslogGroup.class);
			enable = v.isEmpty();
			if (!enable) {
				return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(v)).build();
			}
			enable = lm.enabled;
		}
		SyslogConfig sy = (enable ? new SyslogConfig(lm.host, Integer.valueOf(lm.port), lm.transport, lm.facility) : null);
		Settings tmp = this.configStore.getSettings().getSettings().withSyslog(sy);
		UbiquitousConfig z = this.configStore.getSettings().withSettings(tmp);
		this.configStore.setSettings(z);
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	@POST
	@Path("syslog/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateSyslog(SyslogModel lm) {
		if (!lm.enabled) {
			return Response.ok(new EnabledDefaults()).build();
		}
		Set<ConstraintViolation<SyslogModel>> v = new ValidatorRunner().validate(lm, SyslogGroup.class);
		if (v.isEmpty()) {
			return Response.ok(ApiResult.fromViolations(v)).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(v)).build();
	}
	
	@GET
	@Path("ssl")
	@Produces(MediaType.APPLICATION_JSON)
	public CertificateBundle2 getSsl() {
		UbiquitousConfig z = this.configStore.getSettings();
		Instant i = this.clock.now();
		TimeZone tz = this.clock.findZone(this.configStore.getSettings().getSettings().getTimeZone());
		AdministrationPanel panel = z.getSettings().getAdministrationPanel();
		CertificateBundle2 v = new CertificateBundle2();
		v.certificateObjects = panel.getCertificates().stream().map((c) -> (X509Certificate) c).map((c) -> CertificateInfo.fromX509Certificate(c, i, tz)).toList();
		v.certificateObjects.getFirst().hasKey = true;
		return v;
	}
	
	@PUT
	@Path("ssl")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSsl(CertificateBundle2 v2) throws Exception {
		UbiquitousConfig z = this.configStore.getSettings();
		Set<ConstraintViolation<CertificateBundle2>> v = new ValidatorRunner().validate(v2, CertificateValidation.class);
		if (!v.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(v)).build();
		}
		CertificateParser cp = new CertificateParser();
		KeyDecoder kd = new KeyDecoder();
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(v2.certificates);
			PrivateKey k;
			if (v2.key != null) {
				k = cp.decodePrivateKey(v2.key);
			} else {
				k = (PrivateKey) kd.decode(z.getSettings().getAdministrationPanel().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, k)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
			}
			KeyFingerprinter fp = new KeyFingerprinter();
			byte[] rawCheck = fp.encode(k);
			Secret check = new Secret(rawCheck);
			Settings basic = z.getSettings();
			AdministrationPanel ap = new AdministrationPanel(certs, check);
			Settings tmp = basic.withAdministrationPanel(ap);
			UbiquitousConfig z2 = z.withSettings(tmp);
			this.configStore.setSettings(z2);
			this.appliance.setCertificateChain(new CertificateChain(certs, k));
			this.appliance.restartServices();
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	@POST
	@Path("ssl/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateSsl(CertificateBundle2 v2) {
		UbiquitousConfig z = this.configStore.getSettings();
		CertificateParser cp = new CertificateParser();
		KeyDecoder kd = new KeyDecoder();
		Set<ConstraintViolation<CertificateBundle2>> v = new ValidatorRunner().validate(v2, CertificateValidation.class);
		if (!v.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(v)).build();
		}
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(v2.certificates);
			PrivateKey k;
			if (v2.key != null) {
				k = cp.decodePrivateKey(v2.key);
			} else {
				k = (PrivateKey) kd.decode(z.getSettings().getAdministrationPanel().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, k)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
			}
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	@GET
	@Path("radius")
	@Produces(MediaType.APPLICATION_JSON)
	public RadiusSettings getRadius() {
		UbiquitousConfig z = this.configStore.getSettings();
		Instant i = this.clock.now();
		TimeZone tz = this.clock.findZone(this.configStore.getSettings().getSettings().getTimeZone());
		RadiusConfiguration v = z.getSettings().getRadius().orElseThrow();
		RadiusSettings d = new RadiusSettings();
		d.certificateObjects = v.getTls().getServer().getCertificates().stream().map((e) -> (X509Certificate) e).map((e) -> CertificateInfo.fromX509Certificate(e, i, tz)).toList();
		d.certificateObjects.getFirst().hasKey = true;
		return d;
	}
	
	@PUT
	@Path("radius")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateRadius(RadiusSettings rm) throws Exception {
		UbiquitousConfig z = this.configStore.getSettings();
		Set<ConstraintViolation<RadiusSettings>> v = new ValidatorRunner().validate(rm, CertificateGroup.class);
		if (!v.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(v)).build();
		}
		CertificateParser cp = new CertificateParser();
		KeyDecoder kd = new KeyDecoder();
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(rm.certificates);
			PrivateKey k;
			if (rm.key != null) {
				k = cp.decodePrivateKey(rm.key);
			} else {
				k = (PrivateKey) kd.decode(z.getSettings().getRadius().orElseThrow().getTls().getServer().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, k)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
			}
			KeyFingerprinter fp = new KeyFingerprinter();
			byte[] rawCheck = fp.encode(k);
			Secret check = new Secret(rawCheck);
			Settings basic = z.getSettings();
			Settings tmp = basic.withRadius(new RadiusConfiguration(new TlsConfiguration(new ServerConfiguration(certs, check))));
			UbiquitousConfig z2 = z.withSettings(tmp);
			this.configStore.setSettings(z2);
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	@POST
	@Path("radius/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateRadius(RadiusSettings rm) {
		UbiquitousConfig z = this.configStore.getSettings();
		Set<ConstraintViolation<RadiusSettings>> v = new ValidatorRunner().validate(rm, CertificateGroup.class);
		if (!v.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(v)).build();
		}
		CertificateParser cp = new CertificateParser();
		KeyDecoder kd = new KeyDecoder();
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(rm.certificates);
			PrivateKey k;
			if (rm.key != null) {
				k = cp.decodePrivateKey(rm.key);
			} else {
				k = (PrivateKey) kd.decode(z.getSettings().getRadius().orElseThrow().getTls().getServer().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, k)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[1])).build();
			}
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	@GET
	@Path("ldap")
	@Produces(MediaType.APPLICATION_JSON)
	public LdapSettings getLdap() {
		UbiquitousConfig z = this.configStore.getSettings();
		Instant i = this.clock.now();
		TimeZone tz = this.clock.findZone(this.configStore.getSettings().getSettings().getTimeZone());
		LdapConfig v = z.getSettings().getLdap().orElseThrow();
		LdapSettings j = new LdapSettings();
		j.certificateObjects = v.getTls().getServer().getCertificates().stream().map((f) -> (X509Certificate) f).map((f) -> CertificateInfo.fromX509Certificate(f, i, tz)).toList();
		j.certificateObjects.getFirst().hasKey = true;
		return j;
	}
	
	@PUT
	@Path("ldap")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateLdap(LdapSettings ll) throws Exception {
		UbiquitousConfig z = this.configStore.getSettings();
		Set<ConstraintViolation<LdapSettings>> v = new ValidatorRunner().validate(ll, LdapGroup.class);
		if (!v.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(v)).build();
		}
		CertificateParser cp = new CertificateParser();
		KeyDecoder kd = new KeyDecoder();
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(ll.certificates);
			PrivateKey k;
			if (ll.key != null) {
				k = cp.decodePrivateKey(ll.key);
			} else {
				k = (PrivateKey) kd.decode(z.getSettings().getLdap().orElseThrow().getTls().getServer().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, k)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
			}
			KeyFingerprinter fp = new KeyFingerprinter();
			byte[] rawCheck = fp.encode(k);
			Secret check = new Secret(rawCheck);
			Settings basic = z.getSettings();
			Settings tmp = basic.withLdap(new LdapConfig(new TlsConfig(new ServerConfig(certs, check))));
			UbiquitousConfig z2 = z.withSettings(tmp);
			this.configStore.setSettings(z2);
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	@POST
	@Path("ldap/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateLdap(LdapSettings ll) {
		UbiquitousConfig z = this.configStore.getSettings();
		Set<ConstraintViolation<LdapSettings>> v = new ValidatorRunner().validate(ll, LdapGroup.class);
		if (!v.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResult.fromViolations(v)).build();
		}
		CertificateParser cp = new CertificateParser();
		KeyDecoder kd = new KeyDecoder();
		try {
			List<X509Certificate> certs = CertificateUtil.decodeCertificates(ll.certificates);
			PrivateKey k;
			if (ll.key != null) {
				k = cp.decodePrivateKey(ll.key);
			} else {
				k = (PrivateKey) kd.decode(z.getSettings().getLdap().orElseThrow().getTls().getServer().getKey().getBytes());
			}
			if (!CertificateUtil.signatureMatches(certs, k)) {
				return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
			}
		} catch (GeneralSecurityException e) {
			return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(SetupSettingsResource.messages[0])).build();
		}
		return Response.status(Status.OK).entity(new EnabledDefaults()).build();
	}
	
	@GET
	@Path("time-zone")
	@Produces(MediaType.APPLICATION_JSON)
	public TimeZoneModel getTimeZone() {
		Instant i = this.clock.now();
		Settings s = this.configStore.getSettings().getSettings();
		TimeZoneEntry x = TimeZoneEntry.fromTimeZone(this.clock.findZone(s.getTimeZone()), i);
		List<TimeZoneEntry> p = this.clock.getAvailableZones().stream().sorted(Comparator.comparingInt(TimeZone::getRawOffset).thenComparing(TimeZone::getID)).map((tz) -> TimeZoneEntry.fromTimeZone(tz, i)).collect(Collectors.toList());
		return new TimeZoneModel(x, p);
	}
	
	@PUT
	@Path("time-zone")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateTimeZone(TimeZoneModel tm) throws ConfigurationException {
		UbiquitousConfig z = this.configStore.getSettings();
		Settings s = z.getSettings();
		Set<ConstraintViolation<TimeZoneModel>> v = new ValidatorRunner().withConstraintValidator(new TimeZoneValidator(this.clock)).validate(tm, ValidationMarker.class);
		if (v.isEmpty()) {
			Settings s2 = s.withTimeZone(java.util.TimeZone.getTimeZone(tm.current.id).getID());
			this.configStore.setSettings(z.withSettings(s2));
		}
		return Response.status((v.isEmpty() ? Status.OK : Status.BAD_REQUEST)).entity(ApiResult.fromViolations(v)).build();
	}
	
	@GET
	@Path("organization-name")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOrganizationName() throws Exception {
		LogintcConfiguration l = this.configStore.getSettings().getLoginTc().orElseThrow();
		HttpProxy h = this.configStore.getSettings().getSettings().getHttpProxy().orElse(null);
		HttpTrust t = this.configStore.getSettings().getSettings().getHttpsTrust().orElse(null);
		ApiClient api = this.clientFactory.create(l.getApiHost(), l.getApiKey().asText(), h, t);
		return Response.status(Status.OK).entity(new NamedItem(api.getOrganization().getName())).build();
	}
	
	@GET
	@Path("certificates/system")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSystemCertificates() {
		UbiquitousConfig z = this.configStore.getSettings();
		Instant i = this.clock.now();
		TimeZone tz = this.clock.findZone(this.configStore.getSettings().getSettings().getTimeZone());
		List<CertificateInfo> l = this.buildCertificateList(this.appliance.getCertificates().stream().map((c) -> (Certificate) c).collect(Collectors.toSet()), z, i, tz, true);
		return Response.status(Status.OK).entity(l).build();
	}
	
	private Set<Certificate> getTrustedCertificates(UbiquitousConfig z) {
		Set<Certificate> certs = new HashSet<Certificate>();
		Set<Certificate> dirCerts = z.getDirectories().stream().filter((d) -> d instanceof DirectoryConfig).map((d) -> (DirectoryConfig) d).flatMap((d) -> d.getConnection().getEncryption().getCertificates().stream()).collect(Collectors.toSet());
		certs.addAll(dirCerts);
		Set<Certificate> dirCerts2 = z.getDirectories().stream().filter((d) -> d instanceof EndpointTarget).map((d) -> (EndpointTarget) d).filter((d) -> d.getEndpoint() instanceof TlsConfig2).flatMap((d) -> ((TlsConfig2) d.getEndpoint()).getCa().getCertificates().stream()).collect(Collectors.toSet());
		certs.addAll(dirCerts2);
		if (z.getSettings().getHttpsTrust().isPresent()) {
			certs.addAll(new HashSet<Certificate>(z.getSettings().getHttpsTrust().get().getCertificates()));
		}
		return certs;
	}
	
	private List<CertificateInfo> buildCertificateUsages(UbiquitousConfig z, Instant i, TimeZone tz) {
		Set<Certificate> certs = new HashSet<Certificate>();
		List<X509Certificate> panelCertificates = z.getSettings().getAdministrationPanel().getCertificates();
		certs.addAll(panelCertificates);
		List<X509Certificate> radiusCertificates = z.getSettings().getRadius().get().getTls().getServer().getCertificates();
		certs.addAll(radiusCertificates);
		List<X509Certificate> ldapCertificates = z.getSettings().getLdap().get().getTls().getServer().getCertificates();
		certs.addAll(ldapCertificates);
		Map<Certificate, List<EndpointTarget>> radiusDirectories = new HashMap<Certificate, List<EndpointTarget>>();
		List<EndpointTarget> targets = z.getDirectories().stream().filter((d) -> d instanceof EndpointTarget).map((d) -> (EndpointTarget) d).toList();
		for (EndpointTarget d : targets) {
			ServiceEndpoint e = d.getEndpoint();
			if (e instanceof TlsConfig2) {
				for (Certificate cert : ((TlsConfig2) e).getClient().getCertificates()) {
					if (!radiusDirectories.containsKey(cert)) {
						radiusDirectories.put(cert, new ArrayList<EndpointTarget>());
					}
					radiusDirectories.get(cert).add(d);
				}
			}
		}
		certs.addAll(radiusDirectories.keySet());
		Map<Certificate, List<RadiusEndpoint>> radiusEndpoints = new HashMap<Certificate, List<RadiusEndpoint>>();
		for (RadiusEndpoint e2 : z.getRadiusEndpoints()) {
			Optional<TlsConfiguration2> c = e2.getClient().getTransports().getTls();
			if (c.isPresent()) {
				for (TlsClientConfiguration client : c.get().getClients()) {
					X509Certificate x = client.getCertificate();
					if (!radiusEndpoints.containsKey(x)) {
						radiusEndpoints.put(x, new ArrayList<RadiusEndpoint>());
					}
					radiusEndpoints.get(x).add(e2);
				}
			}
		}
		certs.addAll(radiusEndpoints.keySet());
		Comparator<Object> subjectThenNotBefore = Comparator.comparing((c) -> ((X509Certificate) c).getSubjectX500Principal().getName()).thenComparing((c) -> ((X509Certificate) c).getNotBefore().toInstant());
		List<CertificateInfo> entries = new ArrayList<CertificateInfo>();
		for (X509Certificate certificate : certs.stream().map((c) -> (X509Certificate) c).sorted(subjectThenNotBefore).toList()) {
			CertificateInfo crt = CertificateInfo.fromX509Certificate(certificate, i, tz);
			crt.usages = new ConnectionSettings2();
			if (panelCertificates.contains(certificate)) {
				crt.usages.serverHttps = true;
			}
			if (radiusCertificates.contains(certificate)) {
				crt.usages.serverRadiusTls = true;
			}
			if (ldapCertificates.contains(certificate)) {
				crt.usages.serverLdaps = true;
			}
			crt.usages.clientRadiusDirectories = radiusDirectories.getOrDefault(certificate, List.of()).stream().map(RadiusDirectoryReference::fromConfiguration).toList();
			crt.usages.clientRadiusEndpoints = radiusEndpoints.getOrDefault(certificate, List.of()).stream().map(com.zenmetor.ubiquitous.settings.RadiusEndpoint::fromConfiguration).toList();
			entries.add(crt);
		}
		return entries;
	}
	
	private List<CertificateInfo> buildCertificateList(Set<Certificate> systemCertificates, UbiquitousConfig z, Instant i, TimeZone tz, boolean system) {
		Set<Certificate> certs = new HashSet<Certificate>(systemCertificates);
		List<DirectoryConfig> loginTcDirectories = new ArrayList<DirectoryConfig>();
		Map<Certificate, List<DirectoryConfig>> loginTc = new HashMap<Certificate, List<DirectoryConfig>>();
		for (DirectoryConfig d : z.getDirectories().stream().filter((dir) -> dir instanceof DirectoryConfig).map((dir) -> (DirectoryConfig) dir).toList()) {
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
		for (EndpointTarget d2 : z.getDirectories().stream().filter((dir) -> dir instanceof EndpointTarget).map((dir) -> (EndpointTarget) dir).toList()) {
			ServiceEndpoint e2 = d2.getEndpoint();
			if (e2 instanceof TlsConfig2) {
				TlsConfig2 tls = (TlsConfig2) e2;
				if (tls.getCa().getUseSystemCertificates()) {
					targets.add(d2);
				}
				if (!system) {
					for (Certificate cert2 : tls.getCa().getCertificates()) {
						if (!radiusDirectories.containsKey(cert2)) {
							radiusDirectories.put(cert2, new ArrayList<EndpointTarget>());
						}
						radiusDirectories.get(cert2).add(d2);
					}
				}
			}
		}
		boolean httpCertificates = true;
		Set<Certificate> httpsCertificates = new HashSet<Certificate>();
		if (z.getSettings().getHttpsTrust().isPresent()) {
			httpCertificates = z.getSettings().getHttpsTrust().get().isUseSystemCertificates();
			httpsCertificates.addAll(z.getSettings().getHttpsTrust().get().getCertificates());
		}
		Comparator<Object> subjectThenNotBefore = Comparator.comparing((c) -> ((X509Certificate) c).getSubjectX500Principal().getName()).thenComparing((c) -> ((X509Certificate) c).getNotBefore().toInstant());
		List<CertificateInfo> entries = new ArrayList<CertificateInfo>();
		for (X509Certificate certificate : certs.stream().map((c) -> (X509Certificate) c).sorted(subjectThenNotBefore).toList()) {
			CertificateInfo crt = CertificateInfo.fromX509Certificate(certificate, i, tz);
			crt.usages = new ConnectionSettings2();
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
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = 40;
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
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
				chars[index] = (char) (chars[index] ^ (2 ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((offset += segmentLength) < packedLength) {
				segmentLength = packed.charAt(offset);
				continue;
			}
			return decoded;
		}
	}
	
}
