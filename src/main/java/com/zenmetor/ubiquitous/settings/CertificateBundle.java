/*
 * Holds a list of certificate entries and a key string; Jackson writes both fields even when they
 * are null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class CertificateBundle implements Configurable {
    public List<CertificateInfo> certificates;
    public String key;
}
