/*
 * Wraps the TLS settings of the radius XML element. tls may be null from either constructor, since
 * the public one does not check it.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "radius")
@XmlAccessorType(XmlAccessType.NONE)
public class RadiusConfiguration {
  @XmlElement(name = "tls")
  private final TlsConfiguration tls;
  
  RadiusConfiguration() {
    this.tls = null;
  }

  public RadiusConfiguration(TlsConfiguration tls) {
    this.tls = tls;
  }

  public TlsConfiguration getTls() {
    return tls;
  }
}
