/*
 * Checked exception for LDAP errors, offering the standard constructor forms with a message, a
 * cause, both or neither.
 */
package com.zenmetor.ubiquitous.appliance;

/**
 * Thrown on LDAP errors.
 */
public class LdapException extends Exception {

    public LdapException() {
        super();
    }

    public LdapException(String message) {
        super(message);
    }

    public LdapException(Throwable cause) {
        super(cause);
    }

    public LdapException(String message, Throwable cause) {
        super(message, cause);
    }

}
