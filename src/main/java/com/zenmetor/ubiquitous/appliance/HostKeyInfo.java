package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

/**
 * The host key seen when connecting to an SSH host.
 */
public final class HostKeyInfo {

    private final String key;
    private final String fingerprint;

    public HostKeyInfo(String host, String key, String fingerprint) {
        Objects.requireNonNull(host);
        this.key = Objects.requireNonNull(key);
        this.fingerprint = Objects.requireNonNull(fingerprint);
    }

    public String getKey() {
        return key;
    }

    public String getFingerprint() {
        return fingerprint;
    }

}
