/*
 * A user's name, password and a state string, each mapped to JSON by its field name.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserRecord implements Configurable {
    @JsonProperty
    public String username;

    @JsonProperty
    public String password;

    @JsonProperty
    public String state;
}
