/*
 * JSON body of four public strings: username, ipAddress, otp and matchCode. A field that is never
 * set stays null.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SessionRequest {

  @JsonProperty("username")
  public String username;

  @JsonProperty("ipAddress")
  public String ipAddress;

  @JsonProperty("otp")
  public String otp;

  @JsonProperty("matchCode")
  public String matchCode;
}
