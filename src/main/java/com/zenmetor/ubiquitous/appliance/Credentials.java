package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

/**
 * The address and host key fingerprint of a host to import from.
 */
public final class Credentials {

    private final String ipAddress;
    private final String fingerprint;

    public Credentials(String ipAddress, String fingerprint) {
        this.ipAddress = Objects.requireNonNull(ipAddress);
        this.fingerprint = Objects.requireNonNull(fingerprint);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getFingerprint() {
        return fingerprint;
    }

}
