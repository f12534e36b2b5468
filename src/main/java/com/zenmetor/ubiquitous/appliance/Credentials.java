package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

/**
 * The address and host key fingerprint of a host to import from.
 */
public final class Credentials {

    private final String algorithm;
    private final String fingerprint;

    public Credentials(String algorithm, String fingerprint) {
        this.algorithm = Objects.requireNonNull(algorithm);
        this.fingerprint = Objects.requireNonNull(fingerprint);
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFingerprint() {
        return fingerprint;
    }

}
