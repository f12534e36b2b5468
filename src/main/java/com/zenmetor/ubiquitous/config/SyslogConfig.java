/*
 * Holds syslog destination settings bound to the syslog XML element, with value equality over all
 * four fields. The no-argument constructor gives an empty instance, while the four-argument one
 * requires every value.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

@XmlRootElement(name = "syslog")
@XmlAccessorType(XmlAccessType.NONE)
public class SyslogConfig {
    @XmlElement(name = "host")
    private final String host;
    
    @XmlElement(name = "port")
    private final int port;
    
    @XmlElement(name = "transport")
    private final String transport;
    
    @XmlElement(name = "facility")
    private final String facility;
    
    public SyslogConfig() {
        this.host = null;
        // Port is an int, so the empty instance uses 0 where the other fields use null.
        this.port = 0;
        this.transport = null;
        this.facility = null;
    }
    
    
    public SyslogConfig(String host, Integer port, String transport, String facility) {
        this.host = Objects.requireNonNull(host);
        // The Integer is checked before unboxing, so a null port throws NullPointerException. No
        // range check is made, so 0 or 70000 are accepted.
        this.port = Objects.requireNonNull(port);
        this.transport = Objects.requireNonNull(transport);
        this.facility = Objects.requireNonNull(facility);
    }


    public String getHost() {
        return host;
    }


    public int getPort() {
        return port;
    }


    public String getTransport() {
        return transport;
    }


    public String getFacility() {
        return facility;
    }


    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hash(host, port, transport, facility);
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a SyslogConfig.
        if (getClass() != obj.getClass())
            return false;
        SyslogConfig other = (SyslogConfig) obj;
        // Port is boxed for Objects.equals, and a null host, transport or facility only matches
        // null.
        boolean same = Objects.equals(this.host, other.getHost()) && Objects.equals(this.port, other.getPort())
                && Objects.equals(this.transport, other.getTransport())
                && Objects.equals(this.facility, other.getFacility());
        if (UbiquitousConfig.getGuard() == null) {
            if (!same) {
                return false;
            }
            return true;
        }
        return same;
    }
}
