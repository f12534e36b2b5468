/*
 * Runs an interactive challenge login as a small state machine stored in a ChallengeState between
 * RADIUS requests. The first request checks the password and applies the policy. If a challenge is
 * needed, it moves the record to CHALLENGE and replies with the record key as State and the
 * primary message. Each later request carries the user's answer, which is matched against the
 * handler list to pick a second factor. A factor that is still inconclusive keeps the record in
 * CHALLENGE under the same State, so a follow-up passcode is resolved through the same list.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.EventType;
import com.zenmetor.ubiquitous.appliance.ServiceContext;
import com.zenmetor.ubiquitous.config.DetailedMessage;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import java.util.HexFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Interactive challenge mode: after the password, an Access-Challenge with the primary message asks
 * for a second factor. When the chosen factor sends a passcode (SMS, e-mail, grid card) the user is
 * challenged again, with the secondary message, for that passcode.
 */
final class InteractiveChallengeAuthenticator extends AbstractRecordAuthenticator<ChallengeState> {

    /**
     * The list order is the order in which the handlers are given to resolveFirstChallenge. The
     * keyword handlers "email", "sms", "phone"/"grid" and "push" come before PasswordProvider,
     * which accepts any all-digit answer.
     */
    private static final List<AuthenticationStepFactory<?>> handlers = List.of(
            OtpMethods.FACTORY,
            OtpProvider.FACTORY,
            BackupMethods.FACTORY,
            PushProvider.FACTORY,
            AccessDecision.FACTORY,
            PasswordProvider.FACTORY);

    private final DetailedMessage messageSource;
    private final AuthenticationMethod passwordVerifier;
    private final AuthPolicy pushPolicy;
    private final AuthenticatorFactory sessionSource;

    InteractiveChallengeAuthenticator(RadiusEndpoint endpoint, DetailedMessage messageSource, AuthenticationMethod passwordVerifier, AuthPolicy pushPolicy, AuthenticatorFactory sessionSource, RecordStore recordStore, ByteSink random, EventQuery events) {
        super(endpoint, "challengeInteractive", passwordVerifier, recordStore, random, events);
        this.messageSource = messageSource;
        this.passwordVerifier = passwordVerifier;
        this.pushPolicy = pushPolicy;
        this.sessionSource = sessionSource;
    }

    @Override
    AuthResult evaluate(AuthContext context, String username, String password, ChallengeState record) throws AuthenticationException {
        // A match code stored in an earlier round is copied into the context's OTP, so an
        // AccessDecision push sends it as the session's match code.
        if (record.matchCode != null) {
            context.setOtp(record.matchCode);
        }
        switch (record.state) {
            case INCEPTION:
                // Both FAILURE and INCONCLUSIVE count as a rejected password.
                if (passwordVerifier.authenticate(context, username, password) != AuthOutcome.SUCCESS) {
                    log.info("Password rejected for {}", username);
                    eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                    return AuthResult.FAILED;
                }
                // The first factor's error attribute and proxy attributes are kept on the record
                // for the reply in a later round.
                record.setErrorAttribute(context.getErrorAttribute().orElse(null));
                record.setProxyAttributes(context.getProxyAttributes());
                if (!pushPolicy.shouldChallenge(context, username)) {
                    log.info("No second factor required for {}", username);
                    // A user the policy does not challenge is approved on the password alone and
                    // recorded as PASSTHROUGH.
                    context.setPassedThrough(true);
                    eventPublisher.store(new ServiceContext(EventType.PASSTHROUGH, username));
                    return AuthResult.APPROVED;
                }
                record.state = ChallengePhase.CHALLENGE;
                String message = messageSource.getPrimaryMessage();
                // When a match code is returned, the primary message is cut to 248 characters and
                // placed after the code. For example, the code "42" gives "42", a newline, and at
                // most 248 characters of message.
                var matchCode = numberMatchChallenge(username, sessionSource.create());
                if (matchCode != null) {
                    record.matchCode = matchCode;
                    message = matchCode + "\n" + StringUtils.truncate(message, 248);
                }
                // The record key is hex, and its bytes go back as the RADIUS State that the next
                // request of this login carries.
                context.setRadiusState(HexFormat.of().parseHex(record.getKey()));
                context.setReplyMessage(message);
                log.info("Challenging {}", username);
                return AuthResult.INCONCLUSIVE;
            case CHALLENGE:
                // In this round the password argument holds the user's answer to the challenge,
                // for example "sms", "push" or a passcode.
                AuthenticationStep step = resolveFirstChallenge(context, handlers, password);
                if (step == null) {
                    log.info("Unrecognised second factor from {}", username);
                    // An answer that no handler accepts fails the login at once.
                    eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                    return AuthResult.FAILED;
                }
                switch (step.authenticate(context, sessionSource.create())) {
                    case APPROVED:
                        log.info("Second factor approved for {}", username);
                        eventPublisher.store(new ServiceContext(EventType.LOGIN, username));
                        return AuthResult.APPROVED;
                    case FAILED:
                        log.info("Second factor denied for {}", username);
                        eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                        return AuthResult.FAILED;
                    case TIMED_OUT:
                        log.info("Second factor timed out for {}", username);
                        // A timeout is recorded as a FAILED event but returned as TIMED_OUT.
                        eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                        return AuthResult.TIMED_OUT;
                    case INCONCLUSIVE:
                        // a passcode is on its way: ask for it under the same State
                        context.setRadiusState(HexFormat.of().parseHex(record.getKey()));
                        // A reply message already set by the step, such as grid positions, is
                        // kept; otherwise the secondary message is used. For example, "sms" sends
                        // a code, and the digits typed next are matched by PasswordProvider.
                        context.setReplyMessage(context.getReplyMessage().orElse(messageSource.getSecondaryMessage()));
                        log.info("Asking {} for the passcode", username);
                        return AuthResult.INCONCLUSIVE;
                    default:
                        throw new IllegalStateException();
                }
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    ChallengeState createRecord(String id) {
        return new ChallengeState(id);
    }

}
