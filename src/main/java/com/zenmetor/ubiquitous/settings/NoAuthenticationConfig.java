/*
 * Represents the choice of no authentication; it carries no state, so both conversions just create
 * a fresh empty object and ignore their arguments.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.NoAuthentication;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public class NoAuthenticationConfig extends AuthenticationConfig {

    static NoAuthenticationConfig fromConfiguration(NoAuthentication noAuthentication) {
        return new NoAuthenticationConfig();
    }

    @Override
    public NoAuthentication toConfiguration(UbiquitousConfig config) {
        return new NoAuthentication();
    }
    
}
