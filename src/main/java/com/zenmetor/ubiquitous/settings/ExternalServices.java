/*
 * Groups RADIUS, LDAP and NTP server settings under the JSON keys "radius", "ldap" and "ntp", set
 * through the constructor.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ExternalServices implements Configurable {
    @JsonProperty
    public RadiusServer radius;

    @JsonProperty
    public LdapServer ldap;

    @JsonProperty
    public NtpSettings ntp;

    @JsonCreator
    public ExternalServices(
            @JsonProperty ("radius") RadiusServer radius,
            @JsonProperty ("ldap") LdapServer ldap,
            @JsonProperty ("ntp") NtpSettings ntp) {
        this.radius = radius;
        this.ldap = ldap;
        this.ntp = ntp;
    }
}
