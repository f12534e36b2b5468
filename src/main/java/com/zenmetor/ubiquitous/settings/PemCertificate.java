/*
 * Holds one PEM certificate as text; the field is serialized even when null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class PemCertificate implements Configurable {
    public String pem;
}
