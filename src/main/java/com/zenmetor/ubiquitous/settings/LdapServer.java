/*
 * LDAP server address with a plain port and a TLS port.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LdapServer implements Configurable {
    @JsonProperty
    public String ipAddress;
    @JsonProperty
    public Integer port;
    @JsonProperty
    public Integer portTls;

    /**
     * Only ipAddress comes through the creator; Jackson fills port and portTls through the public
     * annotated fields after construction.
     */
    @JsonCreator
    public LdapServer(@JsonProperty ("ipAddress") String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
