/*
 * Defines the polymorphic authentication settings model and converts it both ways with the stored
 * authentication source. Jackson reads the type property to pick one of five subclasses.
 * fromConfiguration picks the subclass from the source's runtime type and its directory. Each
 * subclass's toConfiguration rebuilds a source, resolving directories against the UbiquitousConfig
 * it is given.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.ActiveDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.AuthenticationSource;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.FileEntry;
import com.zenmetor.ubiquitous.config.LdapAuthenticationSource;
import com.zenmetor.ubiquitous.config.NoAuthentication;
import com.zenmetor.ubiquitous.config.RadiusAuthenticationSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import java.time.Instant;
import java.util.TimeZone;

/**
 * JSON must carry a type property whose value is one of the five names listed here, and that name
 * alone decides which subclass Jackson builds, so renaming one changes the accepted JSON format.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = NoAuthenticationConfig.class, name = "NONE"),
        @JsonSubTypes.Type(value = LdapAuthentication.class, name = "LDAP"),
        @JsonSubTypes.Type(value = LdapFallbackAuthentication.class, name = "LDAP_FALLBACK"),
        @JsonSubTypes.Type(value = RadiusAuthentication.class, name = "RADIUS"),
        @JsonSubTypes.Type(value = RadiusFallbackAuthentication.class, name = "RADIUS_FALLBACK") })
public abstract class AuthenticationConfig implements Configurable {

    // The subclass depends on both the source type and its directory kind. LdapAuthenticationSource maps to
    // LdapAuthentication with DirectoryConfig and to LdapFallbackAuthentication with FileEntry.
    // RadiusAuthenticationSource maps to RadiusAuthentication with EndpointTarget and to
    // RadiusFallbackAuthentication with ActiveDirectoryConfiguration. Any other combination throws
    // IllegalArgumentException. A null source throws NullPointerException.
    static AuthenticationConfig fromConfiguration(AuthenticationSource source, Instant now, TimeZone tz) {

        return switch (source) {
            case NoAuthentication noAuth -> NoAuthenticationConfig.fromConfiguration(noAuth);
            // The inner switches dispatch on the directory object, so a null directory also throws
            // NullPointerException rather than reaching the default branch.
            case LdapAuthenticationSource ldapAuth -> switch (ldapAuth.getSource()) {
                case DirectoryConfig d -> LdapAuthentication.fromConfiguration(ldapAuth, now, tz);
                case FileEntry f -> LdapFallbackAuthentication.fromConfiguration(ldapAuth, now, tz);
                default -> throw new IllegalArgumentException();
            };
            // Here the directory comes from getDirectory, while the LDAP branch uses getSource;
            // each inner switch only accepts the two directory kinds matched for its source type.
            case RadiusAuthenticationSource radiusAuth -> switch (radiusAuth.getDirectory()) {
                case EndpointTarget t -> RadiusAuthentication.fromConfiguration(radiusAuth, now, tz);
                case ActiveDirectoryConfiguration a -> RadiusFallbackAuthentication.fromConfiguration(radiusAuth, now,
                        tz);
                default -> throw new IllegalArgumentException();
            };
            default -> throw new IllegalArgumentException();
        };

    }

    // Subclasses look their directory up by id in config, so the directory they reference must
    // already exist there, or the conversion throws.
    public abstract AuthenticationSource toConfiguration(UbiquitousConfig config);
}
