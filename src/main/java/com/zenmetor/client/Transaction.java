/*
 * JSON binding of an id and a requestToken, both plain public strings.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Transaction {

  @JsonProperty("id")
  public String id;

  @JsonProperty("requestToken")
  public String requestToken;
}
