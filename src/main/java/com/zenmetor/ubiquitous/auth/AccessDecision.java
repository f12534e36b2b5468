package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.Session;
import com.zenmetor.client.SessionRequest;
import com.zenmetor.ubiquitous.config.Endpoint;
import com.zenmetor.ubiquitous.settings.IntegrationConfig;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default second factor: a push session that the user approves or denies on the device.
 * The number-matching text, when the challenge showed one, is in the context's OTP.
 */
final class AccessDecision implements AuthenticationStep {

    static final Logger log = LoggerFactory.getLogger(AccessDecision.class);

    static final AuthenticationStepFactory<AccessDecision> FACTORY = new PatternChecker();

    @Override
    public AuthResult authenticate(AuthContext context, LoginTCApplicationClient client) throws AuthenticationException {
        final SessionRequest request = new SessionRequest();
        request.username = context.getUsername();
        request.ipAddress = context.getIpAddress().orElse(null);
        request.matchCode = context.getOtp().orElse(null);
        try {
            log.debug("Creating push session for {}", request.username);
            return await(context, client, client.createSession(request));
        } catch (LoginTCApplicationClientException | InterruptedException e) {
            throw new AuthenticationException("Push session failed", e);
        }
    }

    /**
     * Polls a session once a second until it is no longer pending or the endpoint's request timeout
     * (60 s when unset) has passed.
     */
    static AuthResult await(AuthContext context, LoginTCApplicationClient client, Session session)
            throws LoginTCApplicationClientException, InterruptedException {
        final Endpoint endpoint = context.getEndpoint();
        final int timeout = Objects.requireNonNullElse(endpoint.getApplicationConfig().getRequestTimeout(), IntegrationConfig.DEFAULT_REQUEST_TIMEOUT);
        for (int second = 0; session.state == Session.State.PENDING && second < timeout; second++) {
            Thread.sleep(1000);
            session = client.getSession(session.id);
        }
        log.debug("Session {} ended as {}", session.id, session.state);
        return switch (session.state) {
            case PENDING -> AuthResult.TIMED_OUT;
            case APPROVED -> AuthResult.APPROVED;
            default -> AuthResult.FAILED;
        };
    }

}
