/*
 * JSON body carrying a username and an ipAddress, both plain public string fields.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GridChallengeRequest {

  @JsonProperty("username")
  public String username;

  @JsonProperty("ipAddress")
  public String ipAddress;
}
