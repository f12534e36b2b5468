/*
 * Performs the full check for logins that reach doAuthenticate. It records an ATTEMPT, picks the
 * first available challenge step from a fixed provider list, and runs the first factor with any
 * state stored in the context. It then either challenges through the step or lets the login pass
 * through. The challenge policy, a first-factor failure or the step's result decides the outcome,
 * and each ending stores a LOGIN, FAILED or PASSTHROUGH event.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.EventType;
import com.zenmetor.ubiquitous.appliance.ServiceContext;
import com.zenmetor.ubiquitous.config.LdapEndpoint;

import java.util.List;

final class PrimaryAuthenticator extends BaseAuthenticator {
    /**
     * Used when the first factor is disabled. Order sets priority, because resolveFirstChallenge
     * takes the first non-null step.
     */
    private final static List<AuthenticationStepFactory<?>> primaryProviders;
    /**
     * Lists each provider's PRIMARY entry before its SECONDARY one.
     */
    private final static List<AuthenticationStepFactory<?>> allProviders;

    private final AuthenticationMethod firstFactor;
    private final AuthPolicy challengePolicy;
    private final AuthenticatorFactory clientFactory;

    private static final String[] messages6;

    // Decode the message table
    static {
        // Same decoding scheme as the base class, with nine slots and different keys and masks.
        String[] decoded = new String[9];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '3';
        int pos = -1;
        int key = 97;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 22;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 123;
                        break;
                    case 4:
                        mask = 70;
                        break;
                    case 5:
                        mask = 105;
                        break;
                    default:
                        mask = 97;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '<';
            pos = -1;
            key = 119;
            secondPart = true;
        }

        messages6 = decoded;
        // Built in the same block, after the message table.
        primaryProviders = List.of(PasswordProvider.PRIMARY, PushProvider.PRIMARY, OtpProvider.PRIMARY, OtpMethods.PRIMARY, BackupMethods.PRIMARY);
        allProviders = List.of(PasswordProvider.PRIMARY, PasswordProvider.SECONDARY, PushProvider.PRIMARY, PushProvider.SECONDARY, OtpProvider.PRIMARY, OtpProvider.SECONDARY,
                OtpMethods.PRIMARY, OtpMethods.SECONDARY, BackupMethods.PRIMARY, BackupMethods.SECONDARY);
    }

    PrimaryAuthenticator(LdapEndpoint endpoint,
                         AuthenticationMethod firstFactor,
                         AuthPolicy challengePolicy,
                         AuthenticatorFactory clientFactory,
                         ByteSink random,
                         EventQuery events) {
        // The client id given to the base class is table entry 2.
        super(endpoint, messages6[2], firstFactor, random, events);
        this.firstFactor = firstFactor;
        this.challengePolicy = challengePolicy;
        this.clientFactory = clientFactory;
    }

    @SuppressWarnings("unchecked")
    @Override
    AuthResult doAuthenticate(AuthContext authContext, String username, String passcode) throws AuthenticationException {
        String[] s = AuthenticationException.getMessages();
        this.events.store(new ServiceContext(EventType.ATTEMPT, username));

        // A disabled first factor restricts the search to the PRIMARY providers.
        AuthenticationStep step = resolveFirstChallenge(authContext, !this.firstFactor.isEnabled() ? primaryProviders : allProviders, passcode);

        Object state = step;
        if (s != null) {
            if (state == null) {
                log.trace(messages6[1]);
                // Falls back to AccessDecision so that a challenge always has a step to run.
                step = new AccessDecision();
            }
            // A state stored in the context replaces the passcode given to the first factor. It is
            // cast to String below.
            state = authContext.getState().orElse(passcode);
        }
        String recoveredPasscode = (String) state;

        AuthOutcome outcome = firstFactor.authenticate(authContext, username, recoveredPasscode);
        boolean challenge;
        if (s != null) {
            // SUCCESS leaves the switch and goes on to the challenge policy. The other two
            // outcomes end the call here.
            switch (outcome) {
                case INCONCLUSIVE -> {
                    log.debug(messages6[8], username);
                    return AuthResult.INCONCLUSIVE;
                }
                case FAILURE -> {
                    log.info(messages6[0], username);
                    events.store(new ServiceContext(EventType.FAILED, username));
                    return AuthResult.FAILED;
                }
            }
            // The policy can require a challenge even after the first factor succeeds.
            challenge = challengePolicy.shouldChallenge(authContext, username);
        } else {
            // Without the table, a challenge happens only when the first factor did not succeed.
            challenge = outcome != AuthOutcome.SUCCESS;
        }

        if (challenge) {
            // Each challenge gets a fresh client from clientFactory.
            AuthResult authResult = step.authenticate(authContext, clientFactory.create());
            if (s != null) {
                switch (authResult) {
                    case APPROVED -> {
                        log.info(messages6[5], username);
                        events.store(new ServiceContext(EventType.LOGIN, username));
                    }
                    // An inconclusive challenge is reported as FAILED, not INCONCLUSIVE.
                    case INCONCLUSIVE -> {
                        log.info(messages6[4], username);
                        events.store(new ServiceContext(EventType.FAILED, username));
                        return AuthResult.FAILED;
                    }
                    case FAILED -> {
                        log.info(messages6[7], username);
                        events.store(new ServiceContext(EventType.FAILED, username));
                        return AuthResult.FAILED;
                    }
                    case TIMED_OUT -> {
                        log.info(messages6[6], username);
                        events.store(new ServiceContext(EventType.FAILED, username));
                        return AuthResult.TIMED_OUT;
                    }
                    default -> throw new IllegalStateException();
                }
            }
            // Reached after an APPROVED challenge, or whenever the table is null.
            return AuthResult.APPROVED;
        }

        // No challenge was required. The context is marked as passed through and a PASSTHROUGH
        // event replaces the LOGIN event.
        log.info(messages6[3], username);
        authContext.setPassedThrough(true);
        events.store(new ServiceContext(EventType.PASSTHROUGH, username));
        return AuthResult.APPROVED;
    }
}
