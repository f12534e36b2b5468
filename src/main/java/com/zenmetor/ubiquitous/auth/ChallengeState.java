package com.zenmetor.ubiquitous.auth;

/**
 * Record of a challenge authentication: the password was checked, the user is asked for a second factor.
 */
final class ChallengeState extends AuthRecord {

    ChallengePhase state = ChallengePhase.INCEPTION;
    String matchCode;

    ChallengeState(String id) {
        super(id);
    }

}
