/*
 * Converts an LDAP endpoint between the stored LdapEndpoint and the editable settings form.
 * fromConfiguration copies id and name and always converts the client. It converts the challenge
 * strategy and authentication only when the endpoint has no custom factor; otherwise it just marks
 * the result self-managed. toNewConfiguration goes the other way, converting each nested part and
 * choosing an endpoint name.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.ApplicationConfiguration;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;
import java.util.function.BiFunction;

public class LdapAuthSource extends ApplicationBase {

    @Valid
    @NotNull(message = "LDAP client settings are required", groups = { CreateOnlyValidation.class,
            UpdateOnlyValidation.class })
    public ClientConfiguration ldap;

    public static LdapAuthSource fromConfiguration(LdapEndpoint source, Instant now, TimeZone tz) {
        LdapAuthSource auth = new LdapAuthSource();
        auth.id = source.getId();
        auth.name = source.getName();
        // With a custom factor, challengeStrategy and authentication stay unset, and
        // toNewConfiguration dereferences both, so they must be filled before converting back.
        if (source.hasCustomFactor()) {
            auth.isSelfManaged = true;
        }
        if (!source.hasCustomFactor()) {
            auth.challengeStrategy = AuthenticationMethod.fromConfiguration(source.getChallengeStrategy(), now, tz);
            auth.authentication = AuthenticationConfig.fromConfiguration(source.getAuthentication(), now, tz);
        }
        auth.ldap = ClientConfiguration.fromConfiguration(source.getClient(), now, tz);
        return auth;
    }

    @Override
    public LdapEndpoint toNewConfiguration(UbiquitousConfig config, String id,
            BiFunction<String, String, String> applicationTypeLookup) {
        var appConfig = new ApplicationConfiguration(application.id, new Secret(application.apiKey),
                application.requestTimeout, application.radiusIpAddressAttributeName);
        var challengeConfig = challengeStrategy.toConfiguration(config);
        var authConfig = authentication.toConfiguration(config);
        var ldapConfig = ldap.toNewConfiguration();

        // A null or blank client name falls back to generateUniqueName based on the settings name;
        // for example, a client name of "  " is blank and is replaced, while "edge" is kept as is.
        String name;
        if (ldap.name == null) {
            name = generateUniqueName(config, this.name);
        } else if (ldap.name.isBlank()) {
            name = generateUniqueName(config, this.name);
        } else {
            name = ldap.name;
        }
        return new LdapEndpoint(id, name, appConfig, authConfig, challengeConfig, ldapConfig);
    }

}
