/*
 * Read-only JSON binding of a single name, filled by Jackson and read through getName.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Organization {

  @JsonProperty("name")
  private String name;

  public String getName() {
    return name;
  }
}
