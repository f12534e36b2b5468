/*
 * Root settings document, read and written as the settings element; XmlAccessType.NONE means only
 * the annotated fields are mapped. Objects are immutable: optional sections come back as Optional,
 * and each with-method builds a new instance through the public constructor. That constructor
 * requires the administration panel and time zone, so any with-method throws NullPointerException
 * when either is null, including on a copy of an unmarshalled object whose XML lacked one of them.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;
import java.util.Optional;

@XmlRootElement(name = "settings")
@XmlAccessorType(XmlAccessType.NONE)
public class Settings {

	@XmlElement(name = "administrationPanel")
	private final AdministrationPanel administrationPanel;
	
	@XmlElement(name = "httpProxy")
	private final HttpProxy httpProxy;
	
	@XmlElement(name = "httpsTrust")
	private final HttpTrust httpsTrust;
	
	@XmlElement(name = "radius")
	private final RadiusConfiguration radius;
	
	@XmlElement(name = "ldap")
	private final LdapConfig ldap;
	
	@XmlElement(name = "syslog")
	private final SyslogConfig syslog;
	
	@XmlElement(name = "timeZone")
	private final String timeZone;
	
	/**
	 * JAXB constructor; all sections start null and are filled only from elements present in the
	 * XML, so here getAdministrationPanel and getTimeZone can return null despite the public
	 * constructor's checks.
	 */
	private Settings() {
		administrationPanel = null;
		httpProxy = null;
		httpsTrust = null;
		radius = null;
		ldap = null;
		syslog = null;
		timeZone = null;
	}

	/**
	 * Only the administration panel and time zone are mandatory; the other sections may be null
	 * and are then reported as empty Optionals.
	 */
	public Settings(AdministrationPanel administrationPanel, HttpProxy httpProxy, HttpTrust httpsTrust, RadiusConfiguration radius, LdapConfig ldap, SyslogConfig syslog, String timeZone) {
		this.administrationPanel = Objects.requireNonNull(administrationPanel);
		this.httpProxy = httpProxy;
		this.httpsTrust = httpsTrust;
		this.radius = radius;
		this.ldap = ldap;
		this.syslog = syslog;
		this.timeZone = Objects.requireNonNull(timeZone);
	}

	public AdministrationPanel getAdministrationPanel() {
		return administrationPanel;
	}

	public Optional<HttpProxy> getHttpProxy() {
		return Optional.ofNullable(httpProxy);
	}

	public Optional<HttpTrust> getHttpsTrust() {
		return Optional.ofNullable(httpsTrust);
	}

	public Optional<RadiusConfiguration> getRadius() {
		return Optional.ofNullable(radius);
	}

	public Optional<LdapConfig> getLdap() {
		return Optional.ofNullable(ldap);
	}
	
	public Optional<SyslogConfig> getSyslog() {
		return Optional.ofNullable(syslog);
	}
	
	public String getTimeZone() {
		return timeZone;
	}
	
	/**
	 * Passing null throws NullPointerException, since the panel is required.
	 */
	public Settings withAdministrationPanel(AdministrationPanel administrationPanel) {
		return new Settings(administrationPanel, httpProxy, httpsTrust, radius, ldap, syslog, timeZone);
	}
	
	/**
	 * Passing null removes the proxy section from the copy; the other optional sections behave the
	 * same way.
	 */
	public Settings withHttpProxy(HttpProxy httpProxy) {
		return new Settings(administrationPanel, httpProxy, httpsTrust, radius, ldap, syslog, timeZone);
	}

	public Settings withHttpsTrust(HttpTrust httpsTrust) {
		return new Settings(administrationPanel, httpProxy, httpsTrust, radius, ldap, syslog, timeZone);
	}
	
	public Settings withRadius(RadiusConfiguration radius) {
		return new Settings(administrationPanel, httpProxy, httpsTrust, radius, ldap, syslog, timeZone);
	}

	public Settings withLdap(LdapConfig ldap) {
		return new Settings(administrationPanel, httpProxy, httpsTrust, radius, ldap, syslog, timeZone);
	}
	
	public Settings withSyslog(SyslogConfig syslog) {
		return new Settings(administrationPanel, httpProxy, httpsTrust, radius, ldap, syslog, timeZone);
	}
	
	/**
	 * Passing null throws NullPointerException, since the time zone is required.
	 */
	public Settings withTimeZone(String timeZone) {
		return new Settings(administrationPanel, httpProxy, httpsTrust, radius, ldap, syslog, timeZone);
	}
}
