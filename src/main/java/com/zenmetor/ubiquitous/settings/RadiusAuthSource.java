/*
 * Converts a RADIUS endpoint between the stored RadiusEndpoint and the editable settings form,
 * following the same steps as the LDAP variant but with RADIUS client settings. It also carries a
 * count of blocked IP addresses. That count is filled only through
 * fromConfigurationAndBlockedIpAddresses, and toNewConfiguration does not read it.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.ApplicationConfiguration;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;
import java.util.function.BiFunction;

public class RadiusAuthSource extends ApplicationBase {

    @Valid
    @NotNull(message = "RADIUS client settings are required", groups = { CreateOnlyValidation.class,
            UpdateOnlyValidation.class })
    public RadiusClientSettings radius;

    /**
     * Display-only count; it stays null unless the blocked-address variant of fromConfiguration
     * sets it.
     */
    public Integer numBlockedIpAddresses;

    public static RadiusAuthSource fromConfiguration(RadiusEndpoint source, Instant now, TimeZone tz) {
        var auth = new RadiusAuthSource();
        auth.id = source.getId();
        auth.name = source.getName();
        // A custom factor leaves challengeStrategy and authentication null, and toNewConfiguration
        // dereferences both, so they must be set before converting back.
        if (source.hasCustomFactor()) {
            auth.isSelfManaged = true;
        }
        if (!source.hasCustomFactor()) {
            auth.challengeStrategy = AuthenticationMethod.fromConfiguration(source.getChallengeStrategy(), now, tz);
            auth.authentication = AuthenticationConfig.fromConfiguration(source.getAuthentication(), now, tz);
        }
        auth.radius = RadiusClientSettings.fromConfiguration(source.getClient(), now, tz);
        return auth;
    }

    public static RadiusAuthSource fromConfigurationAndBlockedIpAddresses(RadiusEndpoint source,
            Integer numBlockedIpAddresses, Instant now, TimeZone tz) {
        RadiusAuthSource auth = fromConfiguration(source, now, tz);
        // The count is kept only when the client has a failed-login blocking setting; for example,
        // blockFailedLogins null and a count of 5 leave numBlockedIpAddresses null.
        if (auth.radius.blockFailedLogins != null) {
            auth.numBlockedIpAddresses = numBlockedIpAddresses;
        }
        return auth;
    }

    @Override
    public RadiusEndpoint toNewConfiguration(UbiquitousConfig config, String id,
            BiFunction<String, String, String> applicationTypeLookup) {
        var appConfig = new ApplicationConfiguration(application.id, new Secret(application.apiKey),
                application.requestTimeout, application.radiusIpAddressAttributeName);
        var challengeConfig = challengeStrategy.toConfiguration(config);
        var authConfig = authentication.toConfiguration(config);
        var radiusConfig = radius.toNewConfiguration();

        // A null or blank RADIUS client name is replaced with generateUniqueName based on the
        // settings name, while a non-blank name is used unchanged.
        String name;
        if (radius.name == null) {
            name = generateUniqueName(config, this.name);
        } else if (radius.name.isBlank()) {
            name = generateUniqueName(config, this.name);
        } else {
            name = radius.name;
        }
        return new RadiusEndpoint(id, name, appConfig, authConfig, challengeConfig, radiusConfig);
    }

}
