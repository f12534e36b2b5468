/*
 * JSON body with a single username property, written from its public field.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeleteTransactionRequest {

  @JsonProperty("username")
  public String username;
}
