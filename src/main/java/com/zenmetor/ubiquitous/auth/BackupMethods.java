/*
 * Second factors for a user without the device, selected by the words "phone" or "grid" in any
 * case. A phone call opens a session that is polled through AccessDecision.await until it is
 * approved, denied or timed out. A grid request puts the challenge text into the reply message and
 * leaves the login inconclusive, so the user answers in another round. Client and interrupt
 * failures are wrapped in AuthenticationException.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.GridChallengeRequest;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.PhoneCallRequest;

/**
 * The factors for a user without the device: a phone call to approve ("phone"), or a grid card
 * challenge ("grid") whose positions are put in the context's challenge text for the user to answer.
 */
final class BackupMethods implements AuthenticationStep {

    /**
     * Returns null for any other input, so that input can be matched by another factory.
     */
    static final AuthenticationStepFactory<BackupMethods> PRIMARY = (context, input) ->
            "phone".equalsIgnoreCase(input) || "grid".equalsIgnoreCase(input) ? new BackupMethods(input) : null;
    static final AuthenticationStepFactory<BackupMethods> SECONDARY = AuthenticationStepFactory.afterPassword(PRIMARY);
    static final AuthenticationStepFactory<BackupMethods> FACTORY = PRIMARY;

    private final boolean grid;

    /**
     * Any method other than "grid" means a phone call. PRIMARY only ever passes "phone" or "grid".
     */
    private BackupMethods(String method) {
        this.grid = "grid".equalsIgnoreCase(method);
    }

    @Override
    public AuthResult authenticate(AuthContext context, LoginTCApplicationClient client) throws AuthenticationException {
        try {
            if (grid) {
                final GridChallengeRequest request = new GridChallengeRequest();
                request.username = context.getUsername();
                request.ipAddress = context.getIpAddress().orElse(null);
                // The grid positions become the reply message that the caller shows with the next
                // challenge.
                context.setReplyMessage(client.createGridChallenge(request).challenge);
                return AuthResult.INCONCLUSIVE;
            }
            final PhoneCallRequest request = new PhoneCallRequest();
            request.username = context.getUsername();
            request.ipAddress = context.getIpAddress().orElse(null);
            return AccessDecision.await(context, client, client.createSessionPhoneCall(request));
        } catch (LoginTCApplicationClientException | InterruptedException e) {
            throw new AuthenticationException("Backup method failed", e);
        }
    }

}
