/*
 * Checked exception built from either a message or a cause; unlike LoginTCClientException it has
 * no no-argument constructor.
 */
package com.zenmetor.client;

public class LoginTCApplicationClientException extends Exception {

    public LoginTCApplicationClientException(String message) {
        super(message);
    }

    public LoginTCApplicationClientException(Throwable cause) {
        super(cause);
    }
}
