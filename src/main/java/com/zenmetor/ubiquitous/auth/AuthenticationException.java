/*
 * A checked exception for authentication failures, which also holds a class-wide messages array
 * that can be replaced; the static initializer puts a one-element array there if the field is
 * still null.
 */
package com.zenmetor.ubiquitous.auth;

public class AuthenticationException extends Exception {
    
    private static String[] messages;
    
    static {
        if (getMessages() == null) {
            setMessages(new String[1]);
        }
    }
    
    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public AuthenticationException(Throwable cause) {
        super(cause);
    }
    
    public AuthenticationException(String message) {
        super(message);
    }
    
    public static void setMessages(String[] messages) {
        AuthenticationException.messages = messages;
    }
    
    public static String[] getMessages() {
        return messages;
    }
    
}
