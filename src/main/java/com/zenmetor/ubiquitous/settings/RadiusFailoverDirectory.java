/*
 * Settings view of a RADIUS failover pair that joins a primary and a fallback EndpointTarget into
 * one ActiveDirectoryConfiguration. Reading from configuration fills both the ids and full
 * RadiusDirectory views of the members; those views carry no secret. Writing back uses only the
 * ids and resolves each against the current config, where it must be an EndpointTarget. A new
 * entry gets a caller-supplied id and, when no name is given, a generated unique name. An update
 * keeps the stored entry's id and keeps its name unless a new one is set.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.config.dto.validation.ValidDirectoryPair;
import com.zenmetor.ubiquitous.config.dto.group.CreateGroup;
import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.ActiveDirectoryConfiguration;

import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.TimeZone;

@ValidDirectoryPair(groups = CreateGroup.class)
public class RadiusFailoverDirectory extends DirectoryConfiguration {
    @NotBlank(message = "Primary Directory is required", groups = { DirectoryGroup.class, ConnectionGroup.class })
    public String primaryDirectoryId;

    @NotBlank(message = "Fallback Directory is required", groups = { DirectoryGroup.class, ConnectionGroup.class })
    public String fallbackDirectoryId;

    /**
     * Only fromConfiguration fills these nested views, and the write-back methods ignore them.
     * NON_NULL leaves them out of JSON when they are unset.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public RadiusDirectory primaryRadiusDirectory;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public RadiusDirectory fallbackRadiusDirectory;

    /**
     * Reads each member twice: once for its id and once for a full RadiusDirectory view converted
     * with now and timeZone.
     */
    public static RadiusFailoverDirectory fromConfiguration(ActiveDirectoryConfiguration activeDirectoryConfiguration, Instant now, TimeZone timeZone) {
        RadiusFailoverDirectory radiusFailoverDirectory = new RadiusFailoverDirectory();
        radiusFailoverDirectory.id = activeDirectoryConfiguration.getId();
        radiusFailoverDirectory.name = activeDirectoryConfiguration.getName();
        radiusFailoverDirectory.primaryDirectoryId = activeDirectoryConfiguration.getPrimary().getId();
        radiusFailoverDirectory.fallbackDirectoryId = activeDirectoryConfiguration.getFallback().getId();
        radiusFailoverDirectory.primaryRadiusDirectory = RadiusDirectory.fromConfiguration(activeDirectoryConfiguration.getPrimary(), now, timeZone);
        radiusFailoverDirectory.fallbackRadiusDirectory = RadiusDirectory.fromConfiguration(activeDirectoryConfiguration.getFallback(), now, timeZone);
        return radiusFailoverDirectory;
    }

    @Override
    public Directory toNewConfiguration(UbiquitousConfig config, String id) {
        // Only null triggers a generated name, so an empty string is kept as given. For null,
        // generateUniqueName derives a name from defaultName that is unique against config.
        String name = this.name != null ? this.name : generateUniqueName(config, defaultName);
        return makeFallbackConfiguration(config, id, name, this.primaryDirectoryId, this.fallbackDirectoryId);
    }

    @Override
    public Directory toExistingConfiguration(Directory configurationHolder, UbiquitousConfig config) {
        // An update requires the stored entry to already be an ActiveDirectoryConfiguration; any
        // other kind is rejected rather than converted.
        if (!(configurationHolder instanceof ActiveDirectoryConfiguration)) {
            throw new IllegalArgumentException();
        }

        // The id always comes from the stored entry, so this.id is ignored on update. A null name
        // keeps the stored name.
        String id = configurationHolder.getId();
        String name = this.name != null ? this.name : configurationHolder.getName();

        return makeFallbackConfiguration(config, id, name, this.primaryDirectoryId, this.fallbackDirectoryId);
    }

    /**
     * Resolves the primary first, then the fallback. If either id is unknown or names something
     * other than an EndpointTarget, orElseThrow raises NoSuchElementException and nothing is
     * built.
     */
    private Directory makeFallbackConfiguration(UbiquitousConfig config, String id, String name, String primaryId, String fallbackId) {
        EndpointTarget primary = config.findDirectory(primaryId)
            .filter((Directory directory) -> directory instanceof EndpointTarget)
            .map((Directory directory) -> (EndpointTarget) directory)
            .orElseThrow();

        EndpointTarget fallback = config.findDirectory(fallbackId)
            .filter((Directory directory) -> directory instanceof EndpointTarget)
            .map((Directory directory) -> (EndpointTarget) directory)
            .orElseThrow();

        // Builds a new ActiveDirectoryConfiguration on every call, for a create and for an update
        // alike.
        return new ActiveDirectoryConfiguration(id, name, primary, fallback);
    }

    /**
     * The base name handed to generateUniqueName when a new failover pair has no name; the static
     * block below assigns it once.
     */
    private static final String defaultName;

    static {
        // Same alternating loop as the other settings classes. A transform pass XORs chars[index]
        // with 46 ^ mask, where index % 7 picks the mask. A check pass stops once index reaches
        // length.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        // strings of at most one char are decoded before the length check
        boolean decodeNext = length <= 1;
        while (true) {
            if (decodeNext) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 110;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 17;
                        break;
                    default:
                        mask = 24;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (46 ^ mask));
                index++;
            } else if (length <= index) {
                // Interning makes every use share one canonical String instance.
                defaultName = new String(chars).intern();
                break;
            }
            decodeNext = !decodeNext;
        }
    }
}
