package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.AuthenticationMode;
import com.zenmetor.ubiquitous.config.DefaultImpl;
import com.zenmetor.ubiquitous.config.DetailedMessage;
import com.zenmetor.ubiquitous.config.EmptyMessage;
import com.zenmetor.ubiquitous.config.SimpleMessage;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = DirectChallenge.class, name = "DIRECT"),
    @JsonSubTypes.Type(value = MessageChallenge.class, name = "CHALLENGE"),
    @JsonSubTypes.Type(value = InteractiveMessageChallenge.class, name = "CHALLENGE_INTERACTIVE"),
    @JsonSubTypes.Type(value = IframeChallenge.class, name = "IFRAME")
})
public abstract class ChallengeMethod implements Configurable {
    public static ChallengeMethod fromConfiguration(AuthenticationMode configuration) {
        if (configuration instanceof EmptyMessage challenge)
            return DirectChallenge.fromConfiguration(challenge);
        if (configuration instanceof SimpleMessage challenge)
            return MessageChallenge.fromConfiguration(challenge);
        if (configuration instanceof DetailedMessage challenge)
            return InteractiveMessageChallenge.fromConfiguration(challenge);
        if (configuration instanceof DefaultImpl challenge)
            return IframeChallenge.fromConfiguration(challenge);
        throw new IllegalArgumentException();
    }

    public abstract AuthenticationMode toConfiguration();
}
