/*
 * Form-side copy of the client options in DirectorySettings, checked by the same constraints for
 * both create and update. fromConfiguration copies five values out of stored settings. Both
 * conversion methods build fresh DirectorySettings from those same five fields, so an update
 * replaces stored values rather than merging with them. The name field is validated but is neither
 * filled from nor written to DirectorySettings here.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.validation.ValidRadiusServerTransports;
import com.zenmetor.ubiquitous.config.dto.validation.ValidRadiusServerName;
import com.zenmetor.ubiquitous.config.dto.validation.ValidIpv4Address;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;
import com.zenmetor.ubiquitous.config.DirectorySettings;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

/**
 * Class-level constraint, so its validator sees the whole object rather than a single field.
 */
@ValidRadiusServerTransports(groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
public class ClientConfiguration implements Configurable {

  @ValidRadiusServerName(groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
  public String name;

  // @NotNull rejects a missing list, @Size then requires 1 to 25 entries, and each entry must pass
  // the IPv4 address or CIDR check.
  @NotNull(message = "The IP address must be a valid IPv4 address or IPv4 CIDR block", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
  @Size(min = 1, max = 25, message = "There must be at least one IPv4 address and no more than 25", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
  public List<@ValidIpv4Address(message = "The IP address must be a valid IPv4 address or IPv4 CIDR block", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class }) String> clients;

  @NotNull(message = "Username normalization is required to be defined", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
  public Boolean normalizeUsernames;

  // Null passes @Pattern, so this value is optional. If it is given, it needs at least one
  // non-whitespace character: "  " fails and " a " passes.
  @Pattern(regexp = ".*\\S+.*", message = "Monitoring user must not be empty", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
  public String monitoringUser;

  @NotNull(message = "Exempt primary bind is required to be defined", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
  public Boolean exemptPrimaryBind;

  // Unlike clients, this list may be empty but not null, and each entry must be non-blank.
  @NotNull(message = "Exempt DNs is required to be defined", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
  @Size(min = 0, max = 25, message = "There can be no more than 25 exempted users", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
  public List<@NotBlank(message = "Exempted user must not be empty", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class }) String> exemptDns;

  // The getters' results are assigned directly, with no null checks or defaults, and name stays
  // null.
  public static ClientConfiguration fromConfiguration(DirectorySettings directorySettings, Instant now, TimeZone timeZone) {
    ClientConfiguration clientConfiguration = new ClientConfiguration();
    clientConfiguration.clients = directorySettings.getClients();
    clientConfiguration.normalizeUsernames = directorySettings.getNormalizeUsernames();
    clientConfiguration.monitoringUser = directorySettings.getMonitoringUser();
    clientConfiguration.exemptPrimaryBind = directorySettings.getExemptPrimaryBind();
    clientConfiguration.exemptDns = directorySettings.getExemptDns();
    return clientConfiguration;
  }

  // The result comes only from this object's fields, so nothing from the passed settings survives
  // into it.
  public DirectorySettings toExistingConfiguration(DirectorySettings directorySettings) {
    return new DirectorySettings(clients, normalizeUsernames, monitoringUser, exemptPrimaryBind, exemptDns);
  }

  public DirectorySettings toNewConfiguration() {
    return new DirectorySettings(clients, normalizeUsernames, monitoringUser, exemptPrimaryBind, exemptDns);
  }

}
