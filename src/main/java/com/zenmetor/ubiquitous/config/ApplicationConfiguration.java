/*
 * Holds one application's settings as read from and written to XML by JAXB: an id, an API key held
 * as a Secret and converted by KeyAdapter, an optional request timeout and an optional RADIUS
 * attribute name. The public constructor rejects a null id or key but accepts null for the other
 * two.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

public class ApplicationConfiguration {
  @XmlElement(name = "applicationId")
  private final String applicationId;
  
  @XmlElement(name = "applicationApiKey")
  @XmlJavaTypeAdapter(KeyAdapter.class)
  private final Secret applicationApiKey;
  
  @XmlElement(name = "requestTimeout")
  private final Integer requestTimeout;
  
  /**
   * The XML element name radiusIpAddressAttributeName differs from the field name.
   */
  @XmlElement(name = "radiusIpAddressAttributeName")
  private final String radiusIpAttributeName;
  
  /**
   * Gives JAXB a no-argument constructor; every final field starts null and is then set from XML
   * by reflection.
   */
  private ApplicationConfiguration() {    
    this.applicationId = null;
    this.applicationApiKey = null;
    this.requestTimeout = null;
    this.radiusIpAttributeName = null;
  }

  public ApplicationConfiguration(String applicationId, 
                                  Secret applicationApiKey, 
                                  Integer requestTimeout,
                                  String radiusIpAttributeName) {
    this.applicationId = Objects.requireNonNull(applicationId);
    this.applicationApiKey = Objects.requireNonNull(applicationApiKey);
    this.requestTimeout = requestTimeout;
    this.radiusIpAttributeName = radiusIpAttributeName;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public Secret getApplicationApiKey() {
    return applicationApiKey;
  }

  public Integer getRequestTimeout() {
    return requestTimeout;
  }
  
  public String getRadiusIpAttributeName() {
    return radiusIpAttributeName;
  }
}
