/*
 * Defines the polymorphic authentication-method settings type. In JSON, a "type" discriminator
 * selects one of three subclasses. The static factory turns a configuration user source into the
 * matching subclass. Each subclass converts back through toConfiguration, which receives the whole
 * config so it can resolve references.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.GroupMembership;
import com.zenmetor.ubiquitous.config.AllUsers;
import com.zenmetor.ubiquitous.config.UserSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.StaticUsers;

import java.time.Instant;
import java.util.TimeZone;

/**
 * Jackson reads and writes the subclass name in a "type" property, e.g.
 * {"type":"STATIC_USERS","users":[...]} binds to StaticUsersMethod.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = AllUsersMethod.class, name = "ALL_USERS"),
    @JsonSubTypes.Type(value = GroupMembershipMethod.class, name = "GROUP_MEMBERSHIP"),
    @JsonSubTypes.Type(value = StaticUsersMethod.class, name = "STATIC_USERS")
})
public abstract class AuthenticationMethod implements Configurable {
    // Dispatches on the runtime class of the user source. now and timeZone are forwarded only on
    // the group-membership branch, whose directory view needs them.
    static AuthenticationMethod fromConfiguration(UserSource userSource, Instant now, TimeZone timeZone) {
        if (userSource instanceof AllUsers) {
            return AllUsersMethod.fromConfiguration((AllUsers) userSource);
        } else if (userSource instanceof GroupMembership) {
            return GroupMembershipMethod.fromConfiguration((GroupMembership) userSource, now, timeZone);
        } else if (userSource instanceof StaticUsers) {
            return StaticUsersMethod.fromConfiguration((StaticUsers) userSource);
        } else {
            // Any other UserSource subtype ends up here, and so does null, because instanceof is
            // false for null.
            throw new IllegalArgumentException();
        }
    }

    public abstract UserSource toConfiguration(UbiquitousConfig config);
}
