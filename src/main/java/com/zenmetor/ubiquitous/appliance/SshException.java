/*
 * Checked exception for SSH errors, declared by the SshSession methods, with the standard
 * constructors for a message, a cause, both or neither.
 */
package com.zenmetor.ubiquitous.appliance;

/**
 * Thrown on SSH errors.
 */
public class SshException extends Exception {

    public SshException() {
        super();
    }

    public SshException(String message) {
        super(message);
    }

    public SshException(Throwable cause) {
        super(cause);
    }

    public SshException(String message, Throwable cause) {
        super(message, cause);
    }

}
