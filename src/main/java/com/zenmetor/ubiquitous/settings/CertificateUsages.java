/*
 * Jackson model recording where a certificate is used: three server-side flags, lists of RADIUS
 * directories and endpoints for client use, and lists of LDAP and RADIUS directories plus two
 * flags for CA use.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Include.ALWAYS writes false flags and null or empty lists instead of dropping them.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class CertificateUsages implements Configurable {

    /**
     * Each flag defaults to false.
     */
    public boolean serverHttps;

    public boolean serverRadiusTls;

    public boolean serverLdaps;

    // radsec to directories
    public List<RadiusDirectoryReference> clientRadiusDirectories = List.of();

    /**
     * The List.of() defaults are immutable and apply only through the no-argument constructor.
     */
    public List<RadiusEndpoint> clientRadiusEndpoints = List.of();

    // ldaps
    public List<LdapDirectoryReference> caLdapDirectories = List.of();

    // radsec
    public List<RadiusDirectoryReference> caRadiusDirectories = List.of();

    public boolean caLogintcApiHost;

    public boolean caLogintcServices;

    public CertificateUsages() {
    }

    /**
     * Jackson binds through this creator, so a list property absent from the JSON arrives as null
     * and replaces the empty default, and an absent flag becomes false.
     */
    @JsonCreator
    public CertificateUsages(
            @JsonProperty("serverHttps") boolean serverHttps,
            @JsonProperty("serverRadiusTls") boolean serverRadiusTls,
            @JsonProperty("serverLdaps") boolean serverLdaps,
            @JsonProperty("clientRadiusDirectories") List<RadiusDirectoryReference> clientRadiusDirectories,
            @JsonProperty("clientRadiusEndpoints") List<RadiusEndpoint> clientRadiusEndpoints,
            @JsonProperty("caLdapDirectories") List<LdapDirectoryReference> caLdapDirectories,
            @JsonProperty("caRadiusDirectories") List<RadiusDirectoryReference> caRadiusDirectories,
            @JsonProperty("caLogintcApiHost") boolean caLogintcApiHost,
            @JsonProperty("caLogintcServices") boolean caLogintcServices) {

        this.serverHttps = serverHttps;
        this.serverRadiusTls = serverRadiusTls;
        this.serverLdaps = serverLdaps;
        this.clientRadiusDirectories = clientRadiusDirectories;
        this.clientRadiusEndpoints = clientRadiusEndpoints;
        this.caLdapDirectories = caLdapDirectories;
        this.caRadiusDirectories = caRadiusDirectories;
        this.caLogintcApiHost = caLogintcApiHost;
        this.caLogintcServices = caLogintcServices;
    }

}
