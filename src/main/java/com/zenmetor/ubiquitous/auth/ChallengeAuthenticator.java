package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.EventType;
import com.zenmetor.ubiquitous.appliance.ServiceContext;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import java.util.List;

/**
 * Authenticator that checks the first factor with an {@link AuthenticationMethod}
 * and then runs a second authentication step.
 */
final class ChallengeAuthenticator extends AbstractRadiusAuthenticator {

    private final RecordStore tokenStore;
    private final AuthenticationMethod evaluator;
    private final AuthPolicy policy;
    private final AuthenticatorFactory clientFactory;

    private static final List<AuthenticationStepFactory<?>> primaryMethods = List.of(
            PasswordProvider.PRIMARY,
            PushProvider.PRIMARY,
            OtpProvider.PRIMARY,
            OtpMethods.PRIMARY,
            BackupMethods.PRIMARY);

    private static final List<AuthenticationStepFactory<?>> allMethods = List.of(
            PasswordProvider.PRIMARY,
            PasswordProvider.SECONDARY,
            PushProvider.PRIMARY,
            PushProvider.SECONDARY,
            OtpProvider.PRIMARY,
            OtpProvider.SECONDARY,
            OtpMethods.PRIMARY,
            OtpMethods.SECONDARY,
            BackupMethods.PRIMARY,
            BackupMethods.SECONDARY);

    private static final String[] messages;

    // decodes the message table
    static {
        String[] decoded = new String[9];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0006';
        int position = -1;
        int key = 22;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 19;
                    break;
                case 2:
                    mask = 87;
                    break;
                case 3:
                    mask = 5;
                    break;
                case 4:
                    mask = 118;
                    break;
                case 5:
                    mask = 102;
                    break;
                default:
                    mask = 127;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '3';
            position = -1;
            key = 116;
            secondPart = true;
        }
        messages = decoded;
    }

    ChallengeAuthenticator(
            RadiusEndpoint endpoint,
            RecordStore tokenStore,
            AuthenticationMethod verifier,
            AuthPolicy policy,
            AuthenticatorFactory clientFactory,
            ByteSink random,
            EventQuery eventPublisher) {
        super(endpoint, messages[0], verifier, random, eventPublisher);
        this.tokenStore = tokenStore;
        this.evaluator = verifier;
        this.policy = policy;
        this.clientFactory = clientFactory;
    }

    @Override
    AuthResult doAuthenticate(
            AuthContext ctx,
            String username,
            String password)
            throws AuthenticationException {
        if (!ctx.isRetryable() || ctx.isChallenged()) {
            eventPublisher.store(new ServiceContext(EventType.ATTEMPT, username));
        }
        var step = resolveFirstChallenge(
                ctx,
                !evaluator.isEnabled() ? primaryMethods : allMethods,
                password);
        if (step == null) {
            log.trace(messages[4]);
            step = new AccessDecision();
        }
        var passcode = ctx.getState().orElse(password);

        switch (evaluator.authenticate(ctx, username, passcode)) {
        case FAILURE: // authentication was a conclusive failure
            log.info(messages[7], username);
            eventPublisher.store(new ServiceContext(EventType.FAILED, username));
            return AuthResult.FAILED;
        case SUCCESS: // authentication was a conclusive success
            break;
        case INCONCLUSIVE: // authentication was inconclusive
            log.debug(messages[6], username);
            return AuthResult.INCONCLUSIVE;
        }

        // this user has authenticated with the first factor
        if (policy.shouldChallenge(ctx, username)) {
            switch (step.authenticate(ctx, clientFactory.create())) {
            case FAILED:
                log.info(messages[1], username);
                eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                return AuthResult.FAILED;
            case TIMED_OUT:
                log.info(messages[2], username);
                eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                return AuthResult.TIMED_OUT;
            case INCONCLUSIVE:
                log.info(messages[5], username);
                eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                return AuthResult.FAILED;
            case APPROVED:
                log.info(messages[8], username);
                eventPublisher.store(new ServiceContext(EventType.LOGIN, username));
                return AuthResult.APPROVED;
            default:
                throw new IllegalStateException();
            }
        } else {
            log.info(messages[3], username);
            ctx.setPassedThrough(true);
            eventPublisher.store(new ServiceContext(EventType.PASSTHROUGH, username));
            return AuthResult.APPROVED;
        }
    }
}
