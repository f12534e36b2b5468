/*
 * Represents LDAP directory settings as an API object and converts them to and from the stored
 * directory config. Loading copies the id and name, maps the variant by its constant name, and
 * delegates connection and search to their own converters. Saving as new uses the caller's id and
 * generates a unique default name when none is given. Saving over an existing config keeps the old
 * id and variant, and merges search settings against the old ones.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.config.VariantType;
import com.zenmetor.ubiquitous.config.LdapConnectionConfig;
import com.zenmetor.ubiquitous.config.SearchConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class LdapDirectory extends DirectoryConfiguration {

    /**
     * The declaration order matters, because toNewConfiguration picks the default name by ordinal.
     */
    public enum Variant {
        GENERIC,
        MSAD
    }

	@NotNull(message = "Variant is required", groups = DirectoryGroup.class)
    public Variant variant;
    
    @NotNull(message = "Connection details are required", groups = { DirectoryGroup.class, ConnectionGroup.class })
    @Valid
    public LdapConnectionSettings connection;
    
    @NotNull(message = "Search details are required", groups = { DirectoryGroup.class, ConnectionGroup.class })
    @Valid
    public Search search;

    /**
     * Default base names indexed by variant, in the reverse of the enum's order: see
     * toNewConfiguration.
     */
    private static final String[] defaultNames = {
            "",
            ""
    };

    public static LdapDirectory fromConfiguration(final DirectoryConfig config, final Instant lastRefresh, final TimeZone timeZone) {
        final LdapDirectory directory = new LdapDirectory();
        directory.id = config.getId();
        directory.name = config.getName();
        // Maps by constant name. A stored variant with no same-named constant here makes valueOf
        // throw IllegalArgumentException.
        directory.variant = Variant.valueOf(config.getVariant().name());
        directory.connection = LdapConnectionSettings.fromConfiguration(config.getConnection(), lastRefresh, timeZone);
        directory.search = Search.fromConfiguration(config.getSearch());
        return directory;
    }

    /**
     * The connection and search are converted from this object. The search converter is told the
     * variant so it can apply variant-specific settings for a new entry.
     */
    @Override
    public DirectoryConfig toNewConfiguration(final UbiquitousConfig config, final String newId) {
        final LdapConnectionConfig ldapEndpoint = this.connection.toConfiguration();
        final SearchConfig search = this.search.toNewConfiguration(variant);
        String newName = this.name;
        if (null == newName) {
            // default name depends on the variant's declaration order
            newName = switch (variant.ordinal()) {
                // For example, GENERIC (ordinal 0) uses defaultNames[1] and MSAD (ordinal 1) uses
                // defaultNames[0]. Each is passed through generateUniqueName so it cannot clash
                // with an existing directory name.
                case 0 -> generateUniqueName(config, defaultNames[1]);
                case 1 -> generateUniqueName(config, defaultNames[0]);
                default -> throw new IllegalStateException();
            };
        }
        // A null variant would have thrown earlier at ordinal(), but only when name is null; here
        // it would throw at variant.name().
        return new DirectoryConfig(newId, newName, VariantType.valueOf(variant.name()), ldapEndpoint, search);
    }

    /**
     * The stored variant is kept, and this object's variant is ignored, so an update cannot change
     * the directory's variant.
     */
    @Override
    public DirectoryConfig toExistingConfiguration(final Directory old, final UbiquitousConfig config) {
        // Throws ClassCastException if the existing entry is not a DirectoryConfig.
        final DirectoryConfig o = (DirectoryConfig) old;
        final LdapConnectionConfig ldapEndpoint = this.connection.toConfiguration();
        // Search is merged against the old search and old variant rather than built from scratch.
        final SearchConfig search = this.search.toExistingConfiguration(o.getSearch(), o.getVariant());
        String newName = this.name;
        if (null == newName) {
            newName = o.getName();
        }
        return new DirectoryConfig(o.getId(), newName, o.getVariant(), ldapEndpoint, search);
    }
}
