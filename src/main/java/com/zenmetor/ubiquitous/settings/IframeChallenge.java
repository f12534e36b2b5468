/*
 * Challenge setting with no data that round-trips an IframeMode; it ignores the incoming value, so
 * even null gives the same result.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.AuthenticationMode;
import com.zenmetor.ubiquitous.config.IframeMode;

public class IframeChallenge extends ChallengeMethod {
    public static IframeChallenge fromConfiguration(IframeMode iframeMode) {
        return new IframeChallenge();
    }

    @Override
    public AuthenticationMode toConfiguration() {
        return new IframeMode();
    }
}
