package com.zenmetor.ubiquitous.auth;

/**
 * Result of a whole authentication: the first factor and the second-factor step.
 */
public enum AuthResult {
    APPROVED,
    FAILED,
    TIMED_OUT,
    INCONCLUSIVE
}
