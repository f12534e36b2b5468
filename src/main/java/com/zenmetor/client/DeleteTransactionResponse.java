/*
 * JSON reply binding id, username and timeSinceApproval; an absent timeSinceApproval leaves the
 * long at zero.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeleteTransactionResponse {

  @JsonProperty("id")
  public String id;

  @JsonProperty("username")
  public String username;

  @JsonProperty("timeSinceApproval")
  public long timeSinceApproval;
}
