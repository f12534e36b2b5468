/*
 * Base type for how a directory bind authenticates, read from and written to JSON with a "type"
 * property whose value ANONYMOUS or CREDENTIALS picks the subclass. fromConfiguration maps a
 * stored AuthenticationMethod to its form object. Subclasses convert back either to a new method
 * or onto an existing one.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.AuthenticationMethod;
import com.zenmetor.ubiquitous.config.AnonymousUser;
import com.zenmetor.ubiquitous.config.Credentials;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
  @JsonSubTypes.Type(value = AnonymousBind.class, name = "ANONYMOUS"),
  @JsonSubTypes.Type(value = CredentialsBind.class, name = "CREDENTIALS")
})
public abstract class BindMode implements Configurable {

  public static BindMode fromConfiguration(AuthenticationMethod authenticationMethod) {
    BindMode bindMode = null;
    if (authenticationMethod instanceof AnonymousUser) {
      bindMode = AnonymousBind.fromConfiguration((AnonymousUser) authenticationMethod);
    } else if (authenticationMethod instanceof Credentials) {
      bindMode = CredentialsBind.fromConfiguration((Credentials) authenticationMethod);
    } else {
      // Any other subtype ends here, and so does null, because instanceof is false for null.
      throw new IllegalArgumentException();
    }
    return bindMode;
  }

  public abstract AuthenticationMethod toNewConfiguration();

  // Takes the stored method so that a subclass can keep values the form leaves out.
  public abstract AuthenticationMethod toExistingConfiguration(AuthenticationMethod authenticationMethod);

}
