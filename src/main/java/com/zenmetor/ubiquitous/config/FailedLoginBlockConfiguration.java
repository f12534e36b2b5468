/*
 * Immutable settings for blocking logins after repeated failures, filled by JAXB through the
 * private constructor or built in code through the public one, which rejects nulls.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class FailedLoginBlockConfiguration {

    @XmlElement(name = "radiusAttributeName")
    private final String radiusAttributeName;

    @XmlElement(name = "failedLoginAttempts")
    private final Integer failedLoginAttempts;

    @XmlElement(name = "blockTimeWindow")
    private final Integer blockTimeWindow;

    @XmlElement(name = "blockDuration")
    private final Integer blockDuration;

    @XmlElement(name = "ignoreEmptyPassword")
    private final Boolean ignoreEmptyPassword;

    @XmlElementWrapper(name = "allowedIpAddresses")
    @XmlElements({@XmlElement(name = "ipAddress", type = String.class)})
    private final List<String> allowedIpAddresses;

    /**
     * JAXB entry point; the attribute name and the three numbers stay null unless their elements
     * are present, while the flag defaults to false and the address list to empty, so those two
     * getters return a value even when the elements are absent.
     */
    private FailedLoginBlockConfiguration() {
		this.radiusAttributeName = null;
		this.failedLoginAttempts = null;
		this.blockTimeWindow = null;
		this.blockDuration = null;
		this.ignoreEmptyPassword = false;
		this.allowedIpAddresses = new ArrayList<>();
    }

    public FailedLoginBlockConfiguration(
            String radiusAttributeName,
            Integer failedLoginAttempts,
            Integer blockTimeWindow,
            Integer blockDuration,
            Boolean ignoreEmptyPassword,
            List<String> allowedIpAddresses
    ) {
        // Every argument is required and any null throws NullPointerException, unlike the JAXB
        // path where the numbers may stay null.
        this.radiusAttributeName = Objects.requireNonNull(radiusAttributeName);
        this.failedLoginAttempts = Objects.requireNonNull(failedLoginAttempts);
        this.blockTimeWindow = Objects.requireNonNull(blockTimeWindow);
        this.blockDuration = Objects.requireNonNull(blockDuration);
        this.ignoreEmptyPassword = Objects.requireNonNull(ignoreEmptyPassword);
        // The list is stored as given, not copied, so later changes by the caller show through the
        // getter.
        this.allowedIpAddresses = Objects.requireNonNull(allowedIpAddresses);
    }

    public String getRadiusAttributeName() {
        return radiusAttributeName;
    }

    /**
     * Returns null for an object read from XML without this element; the same holds for the other
     * Integer getters.
     */
    public Integer getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    public Integer getBlockTimeWindow() {
        return blockTimeWindow;
    }

    public Integer getBlockDuration() {
        return blockDuration;
    }

    /**
     * Unboxes the stored Boolean, which is false unless the XML sets it.
     */
    public boolean isIgnoreEmptyPassword() {
        return ignoreEmptyPassword;
    }

    public List<String> getAllowedIpAddresses() {
        // Returns the internal list itself, so changes by callers affect this object.
        return allowedIpAddresses;
    }
}
