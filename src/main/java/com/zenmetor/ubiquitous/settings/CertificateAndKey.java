/*
 * Pairs certificate text with a key; ALWAYS inclusion serializes both fields even when they are
 * null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class CertificateAndKey implements Configurable {
    public String certificates;
    public String key;
}
