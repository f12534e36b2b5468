/*
 * Group-membership authentication settings: a directory plus lists of challenge and bypass groups,
 * checked by Bean Validation in both the create and update groups. fromConfiguration builds the
 * object from a GroupMembership and expands the directory into a full settings view.
 * toConfiguration uses only the directory's id, resolves it against the current config, and passes
 * the group lists on unchanged.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.validation.ValidGroupMembershipMethod;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.GroupMembership;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.FileEntry;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

@ValidGroupMembershipMethod(groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
public class GroupMembershipMethod extends AuthenticationMethod {
    @NotNull(message = "LDAP directory is required", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    @Valid
    public DirectoryConfiguration ldapDirectory;

    // The pattern rejects a leading or trailing space: "admins" passes, but " admins" and "admins
    // " fail. Inner spaces, as in "domain admins", are allowed. NotBlank separately rejects empty
    // and all-space entries.
    @NotNull(message = "Challenge groups are required", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    public List<
        @NotBlank(message = "Challenge group must not be empty", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
        @Pattern(regexp = "^(?! ).*(?<! )$", message = "Challenge group cannot start or end with space", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
        String
    > challengeGroups;

    // Same element rules as challengeGroups. A null list fails, but an empty list passes because
    // there is no Size constraint; the same holds for challengeGroups.
    @NotNull(message = "Bypass groups are required", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    public List<
        @NotBlank(message = "Bypass group must not be empty", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
        @Pattern(regexp = "^(?! ).*(?<! )$", message = "Bypass group cannot start or end with space", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
        String
    > bypassGroups;

    // The group lists are stored exactly as the getters return them; no copy is made here.
    public static GroupMembershipMethod fromConfiguration(GroupMembership groupMembership, Instant now, TimeZone timeZone) {
        GroupMembershipMethod groupMembershipMethod = new GroupMembershipMethod();
        groupMembershipMethod.ldapDirectory = DirectoryConfiguration.fromConfiguration(groupMembership.getDirectory(), now, timeZone);
        groupMembershipMethod.challengeGroups = groupMembership.getChallengeGroups();
        groupMembershipMethod.bypassGroups = groupMembership.getBypassGroups();
        return groupMembershipMethod;
    }

    @Override
    public GroupMembership toConfiguration(UbiquitousConfig config) {
        // Only ldapDirectory.id matters here. The id must name an existing DirectoryConfig or
        // FileEntry; otherwise orElseThrow raises NoSuchElementException. A null ldapDirectory
        // throws before the lookup; the NotNull constraint rejects that case when validation runs
        // first.
        Directory directory = config.findDirectory(this.ldapDirectory.id)
            .filter((Directory targetDirectory) -> targetDirectory instanceof DirectoryConfig || targetDirectory instanceof FileEntry)
            .orElseThrow();

        return new GroupMembership(directory, this.challengeGroups, this.bypassGroups);
    }
}
