/*
 * Bind mode with no credentials: both conversions always return a fresh AnonymousUser, and
 * fromConfiguration a fresh AnonymousBind, whatever argument is passed.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.AuthenticationMethod;
import com.zenmetor.ubiquitous.config.AnonymousUser;

public class AnonymousBind extends BindMode {

  public static AnonymousBind fromConfiguration(AnonymousUser authenticationMethod) {
    return new AnonymousBind();
  }

  @Override
  public AuthenticationMethod toNewConfiguration() {
    return new AnonymousUser();
  }

  @Override
  public AuthenticationMethod toExistingConfiguration(AuthenticationMethod authenticationMethod) {
    return new AnonymousUser();
  }

}
