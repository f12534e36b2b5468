/*
 * LDAP certificate input: PEM strings checked under LdapGroup, plus a key and a list of
 * certificate details.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.validation.PemCertificate;
import com.zenmetor.ubiquitous.config.dto.group.LdapGroup;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public class LdapSettings implements Configurable {

  @NotNull(message = "Certificates required", groups = LdapGroup.class)
  public List<@PemCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = LdapGroup.class) String> certificates = List.of();

  public String key;
  public List<CertificateInfo> certificateObjects;

}
