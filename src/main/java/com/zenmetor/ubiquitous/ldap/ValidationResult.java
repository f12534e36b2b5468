package com.zenmetor.ubiquitous.ldap;

/**
 * Outcome of a DN check: whether the DN is valid, and why.
 */
public record ValidationResult(boolean valid, String message) {
}
