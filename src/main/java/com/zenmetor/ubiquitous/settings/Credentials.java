/*
 * A username and password pair, each read from and written to JSON under its field name.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Credentials implements Configurable {
    @JsonProperty
    public String username;

    @JsonProperty
    public String password;
}
