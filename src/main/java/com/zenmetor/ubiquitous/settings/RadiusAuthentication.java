/*
 * Holds RADIUS authentication settings that point at a directory of the EndpointTarget kind and
 * converts them to and from RadiusAuthenticationSource, resolving the directory by id on the way
 * back.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.RadiusAuthenticationSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class RadiusAuthentication extends AuthenticationConfig {

    /**
     * Required only in the create and update validation groups; other groups accept null here.
     */
    @NotNull(message = "RADIUS directory is required", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    @Valid
    public RadiusDirectory radiusDirectory;

    public static RadiusAuthentication fromConfiguration(RadiusAuthenticationSource source, Instant now, TimeZone tz) {
        RadiusAuthentication radiusAuthentication = new RadiusAuthentication();
        var radiusDirectory = source.getDirectory();
        // The cast assumes RadiusDirectory.fromConfiguration returns a RadiusDirectory; otherwise
        // it throws ClassCastException.
        radiusAuthentication.radiusDirectory = (RadiusDirectory) RadiusDirectory.fromConfiguration(radiusDirectory, now,
                tz);
        return radiusAuthentication;
    }

    @Override
    public RadiusAuthenticationSource toConfiguration(UbiquitousConfig config) {
        // Scans all directories, keeps the EndpointTarget ones and takes the first whose id equals
        // radiusDirectory.id; no match throws NoSuchElementException from orElseThrow.
        var configDirectory = config.getDirectories().stream().filter(d -> d instanceof EndpointTarget)
                .map(d -> (EndpointTarget) d).filter(d -> d.getId().equals(radiusDirectory.id)).findFirst().orElseThrow();
        return new RadiusAuthenticationSource(configDirectory);
    }

}
