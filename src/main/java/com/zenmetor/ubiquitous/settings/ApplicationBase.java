/*
 * Serves as the polymorphic base for authentication-source settings, which Jackson reads and
 * writes using a "type" property that selects the RADIUS or LDAP subclass. The static factories
 * send a stored Endpoint to the matching subclass converter. Subclasses turn settings back into a
 * new Endpoint through toNewConfiguration, and can use generateUniqueName there to avoid clashing
 * with existing endpoint names. The three nested settings are validated, cascading into them, only
 * under the ChallengeValidation and ApplicationValidation groups.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.Endpoint;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.dto.group.ApplicationValidation;
import com.zenmetor.ubiquitous.config.dto.group.ChallengeValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = RadiusAuthSource.class, name = "RADIUS"),
    @JsonSubTypes.Type(value = LdapAuthSource.class, name = "LDAP")
})
public abstract class ApplicationBase implements Configurable {
    // Format string that takes the base name and then an integer counter; it is built once in the
    // static block.
    private static final String uniqueNamePattern;

    static {
        // Decodes the XOR-encoded format string
        int[] table = { 25, 28, 35, 43, 33, 5, 2 };
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ (86 ^ table[index % 7]));
            index++;
        } while (index < chars.length);
        uniqueNamePattern = new String(chars).intern();
    }

    public String id;
    public String name;
    public String apiHost;
    public boolean isSelfManaged;

    // With no arguments, @JsonInclude means ALWAYS, so application is written even when it is
    // null.
    @JsonInclude
    @Valid
    @NotNull(message = "Application is required", groups = { ChallengeValidation.class, ApplicationValidation.class })
    public IntegrationConfig application;

    @Valid
    @NotNull(message = "Authentication is required", groups = { ChallengeValidation.class, ApplicationValidation.class })
    public AuthenticationConfig authentication;

    @Valid
    @NotNull(message = "Challenge strategy is required", groups = { ChallengeValidation.class, ApplicationValidation.class })
    public AuthenticationMethod challengeStrategy;

    static public ApplicationBase fromConfiguration(Endpoint configuration, Instant createdAt, TimeZone timezone) {
        // The switch has no default, so the compiler accepts it only because these two cases cover
        // every Endpoint; a null configuration throws NullPointerException.
        return switch (configuration) {
            case RadiusEndpoint config -> RadiusAuthSource.fromConfiguration(config, createdAt, timezone);
            case LdapEndpoint config -> LdapAuthSource.fromConfiguration(config, createdAt, timezone);
        };
    }

    static public ApplicationBase fromConfigurationAndBlockedIpAddresses(Endpoint configuration, Integer blockedIpAddressCount, Instant createdAt, TimeZone timezone) {
        // Only RADIUS endpoints take a blocked-address count here; an LDAP endpoint or null fails
        // the pattern and raises IllegalArgumentException.
        if (!(configuration instanceof RadiusEndpoint config))
            throw new IllegalArgumentException();

        return RadiusAuthSource.fromConfigurationAndBlockedIpAddresses(config, blockedIpAddressCount, createdAt, timezone);
    }

    // Collects the names of all existing endpoints and returns name unchanged if it is free.
    // Otherwise it formats name with a counter starting at 1 and increments until the result is
    // free. Each attempt is built from the base name, not from the previous attempt.
    static protected String generateUniqueName(UbiquitousConfig config, String name) {
        Set<String> names = config.getEndpoints().stream().map(Endpoint::getName).collect(Collectors.toSet());

        String newName = name;
        int i = 1;

        while (names.contains(newName)) {
            newName = String.format(uniqueNamePattern, name, i);
            i++;
        }

        return newName;
    }

    abstract public Endpoint toNewConfiguration(UbiquitousConfig config, String guid, BiFunction<String, String, String> baseName);
}
