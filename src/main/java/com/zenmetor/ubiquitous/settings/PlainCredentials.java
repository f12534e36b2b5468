/*
 * Username and password held in public fields with no Jackson or validation annotations.
 */
package com.zenmetor.ubiquitous.settings;

public class PlainCredentials implements Configurable {
    public String username;
    public String password;
}
