/*
 * Wraps the server settings of the tls XML element, which RadiusConfiguration holds. The
 * package-private constructor leaves server null for JAXB to set, and the public one accepts null
 * as well.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RadiusConfigurationTlsConfiguration")
@XmlRootElement(name = "tls")
@XmlAccessorType(XmlAccessType.NONE)
public class TlsConfiguration {
  @XmlElement(name = "server")
  private final ServerConfiguration server;
  
  TlsConfiguration() {
    this.server = null;
  }

  public TlsConfiguration(ServerConfiguration server) {
    this.server = server;
  }

  public ServerConfiguration getServer() {
    return this.server;
  }
}
