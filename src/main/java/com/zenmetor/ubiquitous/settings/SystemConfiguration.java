/*
 * Aggregate of system-wide settings that Jackson builds through the annotated constructor, which
 * assigns each of its ten arguments to its field. It gathers the SSL, RADIUS, LDAP, time zone,
 * certificate, proxy, trust, syslog and API host settings into one JSON object.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SystemConfiguration implements Configurable {

  @JsonProperty
  public SslSettings ssl;

  @JsonProperty
  public RadiusSettings radius;

  @JsonProperty
  public LdapSettings ldap;

  @JsonProperty
  public TimeZoneModel timeZone;

  @JsonProperty
  public List<CertificateInfo> certificates;

  @JsonProperty
  public List<CertificateInfo> trustedCaCertificates;

  @JsonInclude
  @JsonProperty
  public ProxySettings httpProxy;

  @JsonInclude
  @JsonProperty
  public CertificateSettings httpsTrust;

  @JsonInclude
  public String apiHost;

  @JsonInclude
  @JsonProperty
  public SyslogModel syslog;

  /**
   * A property missing from the JSON arrives as null, and the constructor stores it without any
   * default.
   */
  @JsonCreator
  public SystemConfiguration(@JsonProperty("apiHost") String apiHost, @JsonProperty("httpProxy") ProxySettings httpProxy, @JsonProperty("httpsTrust") CertificateSettings httpsTrust, @JsonProperty("syslog") SyslogModel syslog, @JsonProperty("ssl") SslSettings ssl, @JsonProperty("radius") RadiusSettings radius, @JsonProperty("ldap") LdapSettings ldap, @JsonProperty("timeZone") TimeZoneModel timeZone, @JsonProperty("certificates") List<CertificateInfo> certificates, @JsonProperty("trustedCertificates") List<CertificateInfo> trustedCaCertificates) {
    this.apiHost = apiHost;
    this.httpProxy = httpProxy;
    this.httpsTrust = httpsTrust;
    this.syslog = syslog;
    this.ssl = ssl;
    this.radius = radius;
    this.ldap = ldap;
    this.timeZone = timeZone;
    this.certificates = certificates;
    this.trustedCaCertificates = trustedCaCertificates;
  }

}
