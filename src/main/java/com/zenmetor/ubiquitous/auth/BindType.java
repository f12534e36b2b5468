package com.zenmetor.ubiquitous.auth;

/**
 * Kind of LDAP bind that is checked with the first factor only.
 */
public enum BindType {
    PRIMARY_BIND,
    EXEMPT_USER_DN
}
