/*
 * Holds LDAP authentication settings that point at a directory of the FileEntry kind, with an
 * optional group mapping, and converts them to and from LdapAuthenticationSource. The write
 * direction resolves the directory from the supplied config by id.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.config.AuthenticationSource;
import com.zenmetor.ubiquitous.config.FileEntry;
import com.zenmetor.ubiquitous.config.LdapAuthenticationSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Optional;
import java.util.TimeZone;

public class LdapFallbackAuthentication extends AuthenticationConfig {

    @NotNull(message = "Ldap Fallback directory is required", groups = { CreateOnlyValidation.class,
            UpdateOnlyValidation.class })
    @Valid
    public LdapFailoverDirectory ldapFallbackDirectory;

    @JsonInclude
    @Valid
    public RadiusGroups groupAttribute;

    public static LdapFallbackAuthentication fromConfiguration(LdapAuthenticationSource source, Instant now, TimeZone tz) {
        LdapFallbackAuthentication ldapAuthentication = new LdapFallbackAuthentication();
        var ldapDirectory = source.getSource();
        // The cast fails with ClassCastException unless the converter returns an
        // LdapFailoverDirectory.
        ldapAuthentication.ldapFallbackDirectory = (LdapFailoverDirectory) LdapFailoverDirectory.fromConfiguration(ldapDirectory, now,
                tz);
        ldapAuthentication.groupAttribute = source.getGroupAttribute().map(RadiusGroups::fromConfiguration)
                .orElse(null);
        return ldapAuthentication;
    }

    @Override
    public AuthenticationSource toConfiguration(UbiquitousConfig config) {
        // Looks the id up first and checks the type afterwards, so an id that exists but belongs
        // to another kind of directory is rejected the same way as a missing id, with
        // NoSuchElementException from orElseThrow.
        var configDirectory = config.findDirectory(ldapFallbackDirectory.id)
                .filter(d -> d instanceof FileEntry)
                .map(d -> (FileEntry) d).orElseThrow();
        // A null groupAttribute yields a null group setting in the rebuilt source.
        var optGroups = Optional.ofNullable(groupAttribute).map(RadiusGroups::toConfiguration).orElse(null);
        return new LdapAuthenticationSource(configDirectory, optGroups);
    }
}
