/*
 * Holds LDAP authentication settings that point at a directory of the DirectoryConfig kind, with
 * an optional group mapping. fromConfiguration converts the stored source, and toConfiguration
 * looks the directory back up by id in the supplied config.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.LdapAuthenticationSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Optional;
import java.util.TimeZone;

public class LdapAuthentication extends AuthenticationConfig {

    @NotNull(message = "LDAP directory is required", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    @Valid
    public LdapDirectory ldapDirectory;

    @JsonInclude
    @Valid
    public RadiusGroups groupAttribute;

    public static LdapAuthentication fromConfiguration(LdapAuthenticationSource source, Instant now, TimeZone tz) {
        LdapAuthentication ldapAuthentication = new LdapAuthentication();
        var ldapDirectory = source.getSource();
        // The cast requires LdapDirectory.fromConfiguration to return an LdapDirectory for this
        // directory; anything else throws ClassCastException.
        ldapAuthentication.ldapDirectory = (LdapDirectory) LdapDirectory.fromConfiguration(ldapDirectory, now, tz);
        ldapAuthentication.groupAttribute = source.getGroupAttribute().map(RadiusGroups::fromConfiguration)
                .orElse(null);
        return ldapAuthentication;
    }

    @Override
    public LdapAuthenticationSource toConfiguration(UbiquitousConfig config) {
        // Takes the first DirectoryConfig whose id equals ldapDirectory.id; if none matches,
        // orElseThrow throws NoSuchElementException, so settings naming an unknown or differently
        // typed directory cannot be converted.
        var configDirectory = config.getDirectories().stream().filter(d -> d instanceof DirectoryConfig)
                .map(d -> (DirectoryConfig) d).filter(d -> d.getId().equals(ldapDirectory.id)).findFirst().orElseThrow();
        var optGroups = Optional.ofNullable(groupAttribute).map(RadiusGroups::toConfiguration).orElse(null);
        return new LdapAuthenticationSource(configDirectory, optGroups);
    }

}
