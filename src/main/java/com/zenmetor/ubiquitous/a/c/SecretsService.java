package com.zenmetor.ubiquitous.a.c;

/**
 * Holds the secrets of the running server.
 */
public interface SecretsService {
    /**
     * Return the key that signs the administration session cookies.
     *
     * @return the signing key.
     */
    String getSessionSecret();
}
