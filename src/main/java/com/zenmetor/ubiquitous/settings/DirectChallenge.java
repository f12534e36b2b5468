/*
 * Challenge setting with no data that round-trips an EmptyMessage; it ignores the incoming value,
 * so even null gives the same result.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.AuthenticationMode;
import com.zenmetor.ubiquitous.config.EmptyMessage;

public class DirectChallenge extends ChallengeMethod {
    public static DirectChallenge fromConfiguration(EmptyMessage emptyMessage) {
        return new DirectChallenge();
    }

    @Override
    public AuthenticationMode toConfiguration() {
        return new EmptyMessage();
    }
}
