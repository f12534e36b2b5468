package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.AuthenticationMode;
import com.zenmetor.ubiquitous.config.DefaultImpl;

public class IframeChallenge extends ChallengeMethod {
    public static IframeChallenge fromConfiguration(DefaultImpl defaultImpl) {
        return new IframeChallenge();
    }

    @Override
    public AuthenticationMode toConfiguration() {
        return new DefaultImpl();
    }
}
