package com.zenmetor.ubiquitous.auth;

/**
 * Result of a first factor ({@link AuthenticationMethod}).
 */
enum AuthOutcome {
    SUCCESS,
    FAILURE,
    INCONCLUSIVE
}
