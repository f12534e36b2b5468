/*
 * The two rounds of a challenge login: password, then second factor.
 */
package com.zenmetor.ubiquitous.auth;

enum ChallengePhase {
    INCEPTION,
    CHALLENGE
}
