/*
 * E-mail passcode step selected by the word "email" in any case. It asks the service to send a
 * one-time passcode by e-mail and returns INCONCLUSIVE, so the caller asks the user for the code
 * in another round. Client and interrupt failures become AuthenticationException.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.OtpRequest;

/**
 * Sends a one-time passcode by e-mail ("email"). The login is not complete: the user then enters the code.
 */
final class OtpMethods implements AuthenticationStep {

    /**
     * Any other input yields null, so another factory can match it.
     */
    static final AuthenticationStepFactory<OtpMethods> PRIMARY =
            (context, input) -> "email".equalsIgnoreCase(input) ? new OtpMethods() : null;
    static final AuthenticationStepFactory<OtpMethods> SECONDARY = AuthenticationStepFactory.afterPassword(PRIMARY);
    static final AuthenticationStepFactory<OtpMethods> FACTORY = PRIMARY;

    @Override
    public AuthResult authenticate(AuthContext context, LoginTCApplicationClient client) throws AuthenticationException {
        final OtpRequest request = new OtpRequest();
        request.username = context.getUsername();
        request.ipAddress = context.getIpAddress().orElse(null);
        try {
            client.createDeliverableOtpEmail(request);
        } catch (LoginTCApplicationClientException | InterruptedException e) {
            throw new AuthenticationException("E-mail passcode failed", e);
        }
        return AuthResult.INCONCLUSIVE;
    }

}
