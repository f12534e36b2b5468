package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.group.ApplicationValidation2;
import com.zenmetor.ubiquitous.config.dto.group.ChallengeValidation2;
import com.zenmetor.ubiquitous.config.UserSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.StaticUsers;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

public class StaticUsersMethod extends AuthenticationMethod {
    @NotNull(message = "Users are required", groups = { ChallengeValidation2.class, ApplicationValidation2.class })
    @Size(min = 1, message = "Authora challenge users is empty", groups = { ChallengeValidation2.class, ApplicationValidation2.class })
    public List<@NotBlank(message = "User must not be empty", groups = { ChallengeValidation2.class, ApplicationValidation2.class }) String> users;

    static StaticUsersMethod fromConfiguration(StaticUsers staticUsers) {
        StaticUsersMethod staticUsersMethod = new StaticUsersMethod();
        staticUsersMethod.users = staticUsers.getUsers2();
        return staticUsersMethod;
    }

    @Override
    public UserSource toConfiguration(UbiquitousConfig config) {
        return new StaticUsers(this.users);
    }
}
