/*
 * Holds RADIUS authentication settings that point at a directory of the
 * ActiveDirectoryConfiguration kind and converts them to and from RadiusAuthenticationSource.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.ActiveDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.AuthenticationSource;
import com.zenmetor.ubiquitous.config.RadiusAuthenticationSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class RadiusFallbackAuthentication extends AuthenticationConfig {

    @NotNull(message = "RADIUS Fallback directory is required", groups = { CreateOnlyValidation.class,
            UpdateOnlyValidation.class })
    @Valid
    public RadiusFailoverDirectory radiusFallbackDirectory;

    public static RadiusFallbackAuthentication fromConfiguration(RadiusAuthenticationSource source, Instant now, TimeZone tz) {
        RadiusFallbackAuthentication radiusAuthentication = new RadiusFallbackAuthentication();
        var radiusFallbackDirectory = source.getDirectory();
        // The cast requires the converter to return a RadiusFailoverDirectory, otherwise it throws
        // ClassCastException.
        radiusAuthentication.radiusFallbackDirectory = (RadiusFailoverDirectory) RadiusFailoverDirectory.fromConfiguration(radiusFallbackDirectory, now,
                tz);
        return radiusAuthentication;
    }

    @Override
    public AuthenticationSource toConfiguration(UbiquitousConfig config) {
        // Finds the directory by id and then requires the ActiveDirectoryConfiguration type; a
        // missing id and a directory of another kind both end in NoSuchElementException, so the
        // referenced directory must exist in config before conversion.
        var configDirectory = config.findDirectory(radiusFallbackDirectory.id)
                .filter(d -> d instanceof ActiveDirectoryConfiguration)
                .map(d -> (ActiveDirectoryConfiguration) d).orElseThrow();
        return new RadiusAuthenticationSource(configDirectory);
    }

}
