/*
 * Checked exception with three constructors: empty, message only, or wrapping a cause whose text
 * becomes its message.
 */
package com.zenmetor.client;

public class LoginTCClientException extends Exception {

    public LoginTCClientException() {
        super();
    }

    public LoginTCClientException(String message) {
        super(message);
    }

    public LoginTCClientException(Throwable cause) {
        super(cause);
    }
}
