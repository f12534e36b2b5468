/*
 * Read-only Jackson binding of an application record. Each JSON property fills the private field
 * of the same name through its annotation, since there are no setters. After parsing, the values
 * can only be read through the getters.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Application {

  @JsonProperty("id")
  private String id;

  @JsonProperty("name")
  private String name;

  @JsonProperty("type")
  private String type;

  @JsonProperty("typeDisplayString")
  private String typeDisplayString;

  @JsonProperty("domainId")
  private String domainId;

  @JsonProperty("domainName")
  private String domainName;

  /**
   * docUrl and docMessage are held as received; nothing in this type reads or checks them.
   */
  @JsonProperty("docUrl")
  private String docUrl;

  @JsonProperty("docMessage")
  private String docMessage;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getTypeDisplayString() {
    return typeDisplayString;
  }

  public String getDomainId() {
    return domainId;
  }

  public String getDomainName() {
    return domainName;
  }

  public String getDocUrl() {
    return docUrl;
  }

  public String getDocMessage() {
    return docMessage;
  }
}
