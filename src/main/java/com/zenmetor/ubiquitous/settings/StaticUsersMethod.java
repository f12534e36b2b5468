/*
 * Authentication settings that list usernames directly, converted to and from a StaticUsers
 * configuration by passing the list along.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;
import com.zenmetor.ubiquitous.config.UserSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.StaticUsers;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

public class StaticUsersMethod extends AuthenticationMethod {
    /**
     * Both a null list and an empty list fail. Each entry needs at least one non-whitespace
     * character, so ["alice", " "] fails on its second entry.
     */
    @NotNull(message = "Users are required", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    @Size(min = 1, message = "Authora challenge users is empty", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    public List<@NotBlank(message = "User must not be empty", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class }) String> users;

    /**
     * Package-private, so only code in this package, such as the factory in AuthenticationMethod,
     * can call it. The list is stored without a copy here.
     */
    static StaticUsersMethod fromConfiguration(StaticUsers staticUsers) {
        StaticUsersMethod staticUsersMethod = new StaticUsersMethod();
        staticUsersMethod.users = staticUsers.getUsernames();
        return staticUsersMethod;
    }

    @Override
    public UserSource toConfiguration(UbiquitousConfig config) {
        // The config argument is unused because a static list references nothing to resolve.
        return new StaticUsers(this.users);
    }
}
