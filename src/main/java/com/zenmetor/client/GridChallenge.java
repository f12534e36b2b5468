/*
 * JSON binding with one public challenge string and no logic of its own.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GridChallenge {

  @JsonProperty("challenge")
  public String challenge;
}
