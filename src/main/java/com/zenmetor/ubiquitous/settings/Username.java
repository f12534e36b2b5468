/*
 * Single-field JSON holder for a username, built by Jackson through its @JsonCreator constructor,
 * with no validation.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Username implements Configurable {

  public String username;

  @JsonCreator
  public Username(@JsonProperty("username") String username) {
    this.username = username;
  }

}
