/*
 * Settings view of a failover pair that joins a primary and a fallback directory into one
 * FileEntry. Reading from configuration fills both the ids and full LdapDirectory views of the two
 * members. Writing back uses only the ids and resolves each against the current config, where it
 * must be a DirectoryConfig. A new entry gets a caller-supplied id and, when no name is given, a
 * generated unique name. An update keeps the stored entry's id and keeps its name unless a new one
 * is set.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.config.dto.validation.ValidLdapFailover;
import com.zenmetor.ubiquitous.config.dto.group.CreateGroup;
import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.FileEntry;

import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.TimeZone;

@ValidLdapFailover(groups = CreateGroup.class)
public class LdapFailoverDirectory extends DirectoryConfiguration {
    @NotBlank(message = "Primary Directory is required", groups = { DirectoryGroup.class, ConnectionGroup.class })
    public String primaryDirectoryId;

    @NotBlank(message = "Fallback Directory is required", groups = { DirectoryGroup.class, ConnectionGroup.class })
    public String fallbackDirectoryId;

    /**
     * Only fromConfiguration fills these nested views, and the write-back methods ignore them.
     * NON_NULL leaves them out of JSON when they are unset.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public LdapDirectory primaryLdapDirectory;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public LdapDirectory fallbackLdapDirectory;

    /**
     * Reads each member twice: once for its id and once for a full view converted with now and
     * timeZone.
     */
    public static LdapFailoverDirectory fromConfiguration(FileEntry fileEntry, Instant now, TimeZone timeZone) {
        LdapFailoverDirectory ldapFailoverDirectory = new LdapFailoverDirectory();
        ldapFailoverDirectory.id = fileEntry.getId();
        ldapFailoverDirectory.name = fileEntry.getName();
        ldapFailoverDirectory.primaryDirectoryId = fileEntry.getPrimary().getId();
        ldapFailoverDirectory.fallbackDirectoryId = fileEntry.getFallback().getId();
        ldapFailoverDirectory.primaryLdapDirectory = LdapDirectory.fromConfiguration(fileEntry.getPrimary(), now, timeZone);
        ldapFailoverDirectory.fallbackLdapDirectory = LdapDirectory.fromConfiguration(fileEntry.getFallback(), now, timeZone);
        return ldapFailoverDirectory;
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
        // An update requires the stored entry to already be a FileEntry; any other directory kind
        // is rejected rather than converted.
        if (!(configurationHolder instanceof FileEntry)) {
            throw new IllegalArgumentException();
        }

        String id = configurationHolder.getId();
        // The id always comes from the stored entry, so this.id is ignored on update. A null name
        // keeps the stored name.
        String name = this.name != null ? this.name : configurationHolder.getName();

        return makeFallbackConfiguration(config, id, name, this.primaryDirectoryId, this.fallbackDirectoryId);
    }

    /**
     * Resolves the primary first, then the fallback. If either id is unknown or names something
     * other than a DirectoryConfig, orElseThrow raises NoSuchElementException and nothing is
     * built.
     */
    private Directory makeFallbackConfiguration(UbiquitousConfig config, String id, String name, String primaryId, String fallbackId) {
        DirectoryConfig primary = config.findDirectory(primaryId)
            .filter((Directory directory) -> directory instanceof DirectoryConfig)
            .map((Directory directory) -> (DirectoryConfig) directory)
            .orElseThrow();

        DirectoryConfig fallback = config.findDirectory(fallbackId)
            .filter((Directory directory) -> directory instanceof DirectoryConfig)
            .map((Directory directory) -> (DirectoryConfig) directory)
            .orElseThrow();

        // Builds a new FileEntry on every call, for a create and for an update alike.
        return new FileEntry(id, name, primary, fallback);
    }

    /**
     * The base name handed to generateUniqueName when a new entry has no name; the static block
     * below assigns it once.
     */
    private static final String defaultName;

    static {
        // The loop alternates two kinds of pass, and decodeNext flips after each one. A transform
        // pass XORs chars[index] with 89 ^ mask, where index % 7 picks the mask, and then advances
        // index. A check pass stops once index reaches length. So each character is transformed
        // before the end is tested.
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
                        mask = 118;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 7;
                        break;
                    case 4:
                        mask = 119;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 99;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (89 ^ mask));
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
