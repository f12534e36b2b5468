/*
 * Serves as the polymorphic base for directory settings. A "type" property in JSON selects one of
 * four subclasses, and each validation group runs its own class-level check. A switch turns a
 * stored directory config into the matching subclass. The subclasses convert back either to a new
 * config (given a fresh id) or to an update of an existing one, and they can ask for a name that
 * no other directory in the overall config uses. A static array of configurations is shared by
 * every caller through its setter and getter.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.dto.validation.DirectoryConstraint;
import com.zenmetor.ubiquitous.config.dto.validation.TrustedHost;
import com.zenmetor.ubiquitous.config.dto.validation.ConfigEntryType;
import com.zenmetor.ubiquitous.config.dto.group.CreateGroup;
import com.zenmetor.ubiquitous.config.dto.group.UpdateGroup;
import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.config.dto.group.ChallengeValidation;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.FileEntry;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.ActiveDirectoryConfiguration;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * The "type" value in the JSON decides which subclass Jackson builds. A payload whose type is
 * missing or not one of the four names below cannot be turned into this abstract class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = LdapDirectory.class, name = "LDAP"),
        @JsonSubTypes.Type(value = LdapFailoverDirectory.class, name = "LDAP_FALLBACK"),
        @JsonSubTypes.Type(value = RadiusDirectory.class, name = "RADIUS"),
        @JsonSubTypes.Type(value = RadiusFailoverDirectory.class, name = "RADIUS_FALLBACK")
})
@TrustedHost(groups = CreateGroup.class)
@ConfigEntryType(groups = ChallengeValidation.class)
@DirectoryConstraint(groups = UpdateGroup.class)
public abstract class DirectoryConfiguration implements Configurable {
	
	// Id is only enforced when validating under the challenge group, not on create or update.
	@NotNull(message = "Directory id is required", groups = ChallengeValidation.class)
	public String id;
	
	// A name must contain at least one non-whitespace character, so "  " is rejected. Under Bean
	// Validation a null name passes this check.
	@Pattern(regexp = ".*\\S+.*", message = "Name must not be empty", groups = { DirectoryGroup.class, ConnectionGroup.class })
	public String name;

    // When endpoints is null, the field is left out of the JSON rather than written as null.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<ApplicationBase> endpoints;

    // Dispatches on the runtime class of the stored config, checking each case in order. Any
    // config type not listed ends in an IllegalArgumentException with no message.
    public static DirectoryConfiguration fromConfiguration(final Directory config, final Instant lastRefresh, final TimeZone timeZone) {
        return switch (config) {
            case final DirectoryConfig directoryConfig -> LdapDirectory.fromConfiguration(directoryConfig, lastRefresh, timeZone);
            case final FileEntry fileEntry -> LdapFailoverDirectory.fromConfiguration(fileEntry, lastRefresh, timeZone);
            case final EndpointTarget endpointTarget -> RadiusDirectory.fromConfiguration(endpointTarget, lastRefresh, timeZone);
            case final ActiveDirectoryConfiguration activeDirectory -> RadiusFailoverDirectory.fromConfiguration(activeDirectory, lastRefresh, timeZone);
            default -> throw new IllegalArgumentException();
        };
    }

    // Collects the names of every directory in the config into a set, then keeps the base name if
    // it is free. Otherwise it formats base with counter 1, 2, … until it finds a name that is not
    // in the set.
    protected static String generateUniqueName(final UbiquitousConfig config, final String base) {
        final Set<String> allNames = config.getDirectories().stream().map(Directory::getName).collect(Collectors.toSet());
        int counter = 1;
        String generatedName = base;
        while (allNames.contains(generatedName)) {
            generatedName = String.format(uniqueNameFormat, base, counter);
            counter++;
        }
        return generatedName;
    }

    public abstract Directory toNewConfiguration(UbiquitousConfig config, String newId);

    public abstract Directory toExistingConfiguration(Directory old, UbiquitousConfig config);

    // Static state is shared by all instances and callers, and the setter stores the caller's
    // array reference as given.
    private static Directory[] configurations;

    public static void setConfigurations(final Directory[] configurations) {
        DirectoryConfiguration.configurations = configurations;
    }

    public static Directory[] getConfigurations() {
        return configurations;
    }

    private static final String uniqueNameFormat = "";

    static {
        if (getConfigurations() != null) {
            setConfigurations(new Directory[2]);
        }
    }
}
