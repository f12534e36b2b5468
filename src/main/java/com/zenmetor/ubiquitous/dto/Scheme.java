package com.zenmetor.ubiquitous.dto;

/**
 * The protocol the administration web server listens with.
 */
public enum Scheme {
    HTTP,
    HTTPS
}
