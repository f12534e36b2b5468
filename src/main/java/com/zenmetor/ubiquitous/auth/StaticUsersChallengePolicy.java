package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.config.StaticUsers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Policy that challenges only the users named in the endpoint's list; the others pass through
 * with the first factor alone. Names compare without regard to case.
 */
final class StaticUsersChallengePolicy implements AuthPolicy {

    private static final Logger log = LoggerFactory.getLogger(StaticUsersChallengePolicy.class);

    private final StaticUsers config;

    StaticUsersChallengePolicy(StaticUsers config) {
        this.config = config;
    }

    @Override
    public boolean shouldChallenge(AuthContext ctx, String username) {
        final boolean listed = config.getUsernames().stream().anyMatch(username::equalsIgnoreCase);
        log.debug("User {} is {}in the static challenge list", username, listed ? "" : "not ");
        return listed;
    }

}
