/*
 * Holds the IP address and fingerprint of a host's key; the host, IP address and fingerprint must
 * each be non-null or construction throws.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

/**
 * The host key seen when connecting to an SSH host.
 */
public final class HostKeyInfo {

    private final String ipAddress;
    private final String fingerprint;

    public HostKeyInfo(String host, String ipAddress, String fingerprint) {
        Objects.requireNonNull(host);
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
