/*
 * Checks a typed numeric passcode by opening a session with the passcode as its OTP. The session
 * is then polled through AccessDecision.await, so its result is APPROVED, FAILED or TIMED_OUT like
 * a push. Client and interrupt failures become AuthenticationException.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.SessionRequest;

/**
 * A one-time passcode the user typed (from a token, an app, an SMS or e-mail, or a grid card),
 * checked by opening a session with it.
 */
final class PasswordProvider implements AuthenticationStep {

    /**
     * The whole input must be one or more digits: "123456" matches, while "" and "12a4" yield
     * null.
     */
    static final AuthenticationStepFactory<PasswordProvider> PRIMARY =
            (context, input) -> input.matches("[0-9]+") ? new PasswordProvider(input) : null;
    static final AuthenticationStepFactory<PasswordProvider> SECONDARY = AuthenticationStepFactory.afterPassword(PRIMARY);
    static final AuthenticationStepFactory<PasswordProvider> FACTORY = PRIMARY;

    private final String passcode;

    private PasswordProvider(String passcode) {
        this.passcode = passcode;
    }

    @Override
    public AuthResult authenticate(AuthContext context, LoginTCApplicationClient client) throws AuthenticationException {
        final SessionRequest request = new SessionRequest();
        request.username = context.getUsername();
        request.ipAddress = context.getIpAddress().orElse(null);
        request.otp = passcode;
        try {
            return AccessDecision.await(context, client, client.createSession(request));
        } catch (LoginTCApplicationClientException | InterruptedException e) {
            throw new AuthenticationException("Passcode check failed", e);
        }
    }

}
