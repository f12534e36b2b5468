package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.certificate.SecureToken;

/**
 * Secrets drawn at random once, when the server is created: sessions do not outlive the server.
 */
public final class RandomSecretsService implements SecretsService {
    private final String sessionSecret;

    public RandomSecretsService(ByteSink random) {
        this.sessionSecret = SecureToken.nextToken(random);
    }

    @Override
    public String getSessionSecret() {
        return sessionSecret;
    }
}
