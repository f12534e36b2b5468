/*
 * JSON binding of an id and a state; the state binds by constant name: PENDING, APPROVED or
 * DENIED.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Session {

  public enum State {
    PENDING,
    APPROVED,
    DENIED
  }

  @JsonProperty("id")
  public String id;

  @JsonProperty("state")
  public State state;
}
