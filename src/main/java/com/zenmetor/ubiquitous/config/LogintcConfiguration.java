/*
 * Holds the API host and API key for the logintc XML element, with the key converted by KeyAdapter
 * and held as a Secret. The public constructor rejects null for either value, while the private
 * one leaves both null for JAXB to set.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

@XmlRootElement(name = "logintc")
@XmlAccessorType(XmlAccessType.NONE)
public class LogintcConfiguration {
  @XmlElement(name = "apiHost")
  private final String apiHost;

  @XmlElement(name = "apiKey")
  @XmlJavaTypeAdapter(KeyAdapter.class)
  private final Secret apiKey;

  private LogintcConfiguration() {
    this.apiHost = null;
    this.apiKey = null;
  }

  public LogintcConfiguration(String apiHost, Secret apiKey) {
    this.apiHost = Objects.requireNonNull(apiHost);
    this.apiKey = Objects.requireNonNull(apiKey);
  }

  public String getApiHost() {
    return apiHost;
  }

  public Secret getApiKey() {
    return apiKey;
  }
}
