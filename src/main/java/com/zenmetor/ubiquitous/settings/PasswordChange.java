/*
 * A password and its confirmation, each required to be non-blank. A class-level PasswordsMatch
 * constraint in the same group sees both fields.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.validation.PasswordsMatch;
import com.zenmetor.ubiquitous.config.dto.group.PasswordChangeGroup;

import jakarta.validation.constraints.NotBlank;

@PasswordsMatch(groups = PasswordChangeGroup.class)
public class PasswordChange implements Configurable {

  @NotBlank(message = "Password is required.", groups = PasswordChangeGroup.class)
  public String password;

  @NotBlank(message = "Password Confirmation is required.", groups = PasswordChangeGroup.class)
  public String passwordConfirmation;

}
