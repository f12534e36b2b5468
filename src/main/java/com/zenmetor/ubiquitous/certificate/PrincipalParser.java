package com.zenmetor.ubiquitous.certificate;

// splits a user name into an optional domain and a name
// examples:
// domain\name
// domain.lan\name
// name@domain.lan
//
// output: name = name; domain = domain

public final class PrincipalParser {

    private PrincipalParser() {
    }

    public static ParsedPrincipal parse(final String username) {
        if (username.contains("@")) {
            final String domain = username.substring(username.indexOf("@") + 1);
            final String name = username.substring(0, username.indexOf("@"));
            return new ParsedPrincipal(domain, name);
        } else if (username.contains("\\")) {
            final String domain = username.substring(0, username.lastIndexOf("\\"));
            final String name = username.substring(username.lastIndexOf("\\") + 1);
            return new ParsedPrincipal(domain, name);
        }
        return new ParsedPrincipal(null, username);
    }

}
