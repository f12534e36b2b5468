/*
 * Single-field JSON holder for a name, which Jackson binds through the annotated constructor
 * parameter.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NamedItem implements Configurable {

  @JsonProperty("name")
  public String name;

  public NamedItem(@JsonProperty("name") String name) {
    this.name = name;
  }

}
