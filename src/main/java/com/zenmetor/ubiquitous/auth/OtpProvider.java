/*
 * SMS passcode step selected by the word "sms" in any case. It asks the service to send a one-time
 * passcode by SMS and returns INCONCLUSIVE, so the caller asks the user for the code in another
 * round. Client and interrupt failures become AuthenticationException.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.ChallengeRequest;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;

/**
 * Sends a one-time passcode by SMS ("sms"). The login is not complete: the user then enters the code.
 */
final class OtpProvider implements AuthenticationStep {

    /**
     * Any other input yields null, so another factory can match it.
     */
    static final AuthenticationStepFactory<OtpProvider> PRIMARY =
            (context, input) -> "sms".equalsIgnoreCase(input) ? new OtpProvider() : null;
    static final AuthenticationStepFactory<OtpProvider> SECONDARY = AuthenticationStepFactory.afterPassword(PRIMARY);
    static final AuthenticationStepFactory<OtpProvider> FACTORY = PRIMARY;

    @Override
    public AuthResult authenticate(AuthContext context, LoginTCApplicationClient client) throws AuthenticationException {
        final ChallengeRequest request = new ChallengeRequest();
        request.username = context.getUsername();
        request.ipAddress = context.getIpAddress().orElse(null);
        try {
            client.createDeliverableOtpSms(request);
        } catch (LoginTCApplicationClientException | InterruptedException e) {
            throw new AuthenticationException("SMS passcode failed", e);
        }
        return AuthResult.INCONCLUSIVE;
    }

}
