/*
 * Bind mode that authenticates with a DN and a password. Reading stored Credentials keeps the DN
 * but leaves the password null. Writing onto existing Credentials then reuses the stored Secret
 * whenever no new password was entered.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.AuthenticationMethod;
import com.zenmetor.ubiquitous.config.Credentials;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

public class CredentialsBind extends BindMode {

  @NotBlank(message = "Bind DN is required", groups = { DirectoryGroup.class, ConnectionGroup.class })
  public String dn;

  /**
   * Only DirectoryGroup requires a password; ConnectionGroup checks the DN alone.
   */
  @NotEmpty(message = "Bind password is required", groups = DirectoryGroup.class)
  public String password;

  public static CredentialsBind fromConfiguration(Credentials authenticationMethod) {
    CredentialsBind credentialsBind = new CredentialsBind();
    credentialsBind.dn = authenticationMethod.getDn();
    // The stored password is never copied into the form. Null here means unchanged to
    // toExistingConfiguration.
    credentialsBind.password = null;
    return credentialsBind;
  }

  @Override
  public AuthenticationMethod toNewConfiguration() {
    return new Credentials(dn, new Secret(password));
  }

  @Override
  public AuthenticationMethod toExistingConfiguration(AuthenticationMethod authenticationMethod) {
    // The cast throws ClassCastException if the stored method is not Credentials.
    Credentials credentials = (Credentials) authenticationMethod;
    final Secret secret;
    // Only null keeps the old secret. An empty string is wrapped as a new Secret.
    if (password == null) {
      secret = credentials.getPassword();
    } else {
      secret = new Secret(password);
    }
    return new Credentials(dn, secret);
  }

}
