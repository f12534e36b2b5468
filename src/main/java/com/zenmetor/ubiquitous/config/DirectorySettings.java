/*
 * Holds per-directory settings that JAXB binds from XML: a list of client names, a
 * username-normalization flag, a monitoring user, a primary-bind exemption flag and a list of
 * exempt DNs. The getters fill in defaults for the last two when the XML leaves them out.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;

import java.util.Collections;
import java.util.List;

public final class DirectorySettings {

    /**
     * Bound from a <clients> wrapper holding repeated <client> elements. It stays null when the
     * wrapper is absent, and getClients returns that null unchanged.
     */
    @XmlElementWrapper(name = "clients")
    @XmlElements({
        @XmlElement(name = "client")
    })
    private final List<String> clients;

    @XmlElement(name = "normalizeUsernames")
    private final boolean normalizeUsernames;

    @XmlElement(name = "monitoringUser")
    private final String monitoringUser;
    
    /**
     * Boxed so that an absent element stays null and can be told apart from an explicit false.
     */
    @XmlElement(name = "exemptPrimaryBind")
    private final Boolean exemptPrimaryBind;

    @XmlElementWrapper(name = "exemptDns")
    @XmlElements({
        @XmlElement(name = "exemptDn")
    })
    private final List<String> exemptDns;

    /**
     * Gives JAXB an instance to fill in; any element missing from the XML keeps the value set
     * here.
     */
    private DirectorySettings() {
        this.clients = null;
        this.normalizeUsernames = false;
        this.monitoringUser = null;
        this.exemptPrimaryBind = null;
        this.exemptDns = null;
    }

    public DirectorySettings(List<String> clients,
                             boolean normalizeUsernames,
                             String monitoringUser,
                             Boolean exemptPrimaryBind,
                             List<String> exemptDns) {
        this.clients = clients;
        this.normalizeUsernames = normalizeUsernames;
        this.monitoringUser = monitoringUser;
        this.exemptPrimaryBind = exemptPrimaryBind;
        this.exemptDns = exemptDns;
    }

    public List<String> getClients() {
        return clients;
    }

    public boolean getNormalizeUsernames() {
        return normalizeUsernames;
    }

    public String getMonitoringUser() {
        return monitoringUser;
    }

    // Defaults to true when not configured.
    public Boolean getExemptPrimaryBind() {
        return exemptPrimaryBind == null ? true : exemptPrimaryBind;
    }

    public List<String> getExemptDns() {
        return exemptDns != null ? exemptDns : Collections.emptyList();
    }

}
