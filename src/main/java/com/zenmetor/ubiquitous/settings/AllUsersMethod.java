/*
 * Maps between the all-users authentication setting and its configuration object; neither
 * direction carries any data, so each call just creates a fresh instance.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.AllUsers;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public class AllUsersMethod extends AuthenticationMethod {
    public static AllUsersMethod fromConfiguration(AllUsers allUsers) {
        return new AllUsersMethod();
    }

    @Override
    public AllUsers toConfiguration(UbiquitousConfig config) {
        return new AllUsers();
    }
}
