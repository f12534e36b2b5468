/*
 * JSON binding of one boolean flag, which stays false when the property is absent.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicySettings {

  @JsonProperty("numberMatchingEnabled")
  public boolean numberMatchingEnabled;
}
