/*
 * Runs a two-round RADIUS login using a ChallengeState record for each attempt. On the first
 * request it checks the password and saves the returned error and proxy attributes on the record.
 * It then either passes the user straight through, when pushPolicy declines a challenge, or moves
 * the record to CHALLENGE and replies with an Access-Challenge whose State is the record key. On
 * the follow-up request, resolveFirstChallenge picks a step from the handlers list using the
 * submitted password, and that step's outcome becomes the AuthResult. Each outcome except the
 * first-round challenge publishes a LOGIN, FAILED or PASSTHROUGH event.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.EventType;
import com.zenmetor.ubiquitous.appliance.ServiceContext;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.SimpleMessage;

import java.util.HexFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class PasswordPushAuthenticator extends AbstractRecordAuthenticator<ChallengeState> {
    
    /**
     * Supplies the reply text; when a match code is present the text is cut to 248 characters.
     */
    private final SimpleMessage messageSource;
    private final AuthenticationMethod passwordVerifier;
    private final AuthPolicy pushPolicy;
    private final AuthenticatorFactory sessionSource;
    
    /**
     * Step factories, fixed by List.of, that are passed to resolveFirstChallenge in the CHALLENGE
     * round.
     */
    private static final List<AuthenticationStepFactory<?>> handlers;
    
    private static final String[] MESSAGES;
    
    static {
        // The string table is packed as length-prefixed, XOR-encoded chunks in two literals
        String[] strings = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The length of the first chunk in the first literal; the length of each later chunk is
        // read from the character just after the previous chunk.
        int chunkLength = '\u0011';
        // Starts at -1 because the loop increments first; later increments likewise skip the
        // length character that follows each chunk.
        int offset = -1;
        int key = 23;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                // The mask repeats every seven positions within a chunk, so position 8 uses the
                // same mask as position 1.
                int mask = switch (pos % 7) {
                    case 0 -> 3;
                    case 1 -> 68;
                    case 2 -> 60;
                    case 3 -> 50;
                    case 4 -> 96;
                    case 5 -> 78;
                    default -> 86;
                };
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            // Interning makes equal entries share one instance.
            strings[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // Once the first literal is used up, the state is reset for the second literal with
            // its own first length and key; after the second literal the loop ends.
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 'C';
            offset = -1;
            key = 121;
            lastPart = true;
        }
        // Entries keep chunk order; the constructor and evaluate use all ten indices, 0 to 9.
        MESSAGES = strings;
        handlers = List.of(
            OtpMethods.FACTORY,
            OtpProvider.FACTORY,
            BackupMethods.FACTORY,
            PushProvider.FACTORY,
            AccessDecision.FACTORY,
            PasswordProvider.FACTORY
        );
    }
    
    PasswordPushAuthenticator(RadiusEndpoint endpoint, SimpleMessage messageSource, AuthenticationMethod passwordVerifier, AuthPolicy pushPolicy, AuthenticatorFactory sessionSource, RecordStore recordStore, ByteSink random, EventQuery eventPublisher) {
        // passwordVerifier goes to the superclass and is also kept here for the INCEPTION check.
        super(endpoint, MESSAGES[6], passwordVerifier, recordStore, random, eventPublisher);
        this.messageSource = messageSource;
        this.passwordVerifier = passwordVerifier;
        this.pushPolicy = pushPolicy;
        this.sessionSource = sessionSource;
    }
    
    @Override
    AuthResult evaluate(AuthContext context, String username, String password, ChallengeState record) throws AuthenticationException {
        // A match code saved in an earlier round is put back on the context on every request,
        // before the phase is checked.
        if (record.matchCode != null) {
            context.setOtp(record.matchCode);
        }
        switch (record.state) {
            case INCEPTION:
                // Any outcome other than SUCCESS ends the attempt with no challenge sent.
                if (passwordVerifier.authenticate(context, username, password) != AuthOutcome.SUCCESS) {
                    log.info(MESSAGES[4], username);
                    eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                    return AuthResult.FAILED;
                }
                // The first-factor attributes are copied onto the record so they are kept
                // alongside it for the next round.
                record.setErrorAttribute(context.getErrorAttribute().orElse(null));
                record.setProxyAttributes(context.getProxyAttributes());
                if (!pushPolicy.shouldChallenge(context, username)) {
                    log.info(MESSAGES[0], username);
                    context.setPassedThrough(true);
                    eventPublisher.store(new ServiceContext(EventType.PASSTHROUGH, username));
                    return AuthResult.APPROVED;
                }
                record.state = ChallengePhase.CHALLENGE;
                // A fresh session is created for this call; a null match code means the plain
                // configured message is sent.
                var matchCode = numberMatchChallenge(username, sessionSource.create());
                String message = messageSource.getMessage();
                if (matchCode != null) {
                    record.matchCode = matchCode;
                    // For example, a 300-character message keeps only its first 248 characters
                    // after the code; getMessage is called a second time here.
                    message = MESSAGES[1].formatted(matchCode, StringUtils.truncate(messageSource.getMessage(), 248));
                }
                // The record key is hex text, and its bytes become the RADIUS State, which the
                // client returns unchanged in its next Access-Request.
                context.setRadiusState(HexFormat.of().parseHex(record.getKey()));
                context.setReplyMessage(message);
                log.info(MESSAGES[7], username);
                return AuthResult.INCONCLUSIVE;
            case CHALLENGE:
                // If no handler can take the response, the attempt counts as a failure.
                AuthenticationStep step = resolveFirstChallenge(context, handlers, password);
                if (step == null) {
                    log.info(MESSAGES[8], username);
                    eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                    return AuthResult.FAILED;
                }
                var outcome = step.authenticate(context, sessionSource.create());
                // APPROVED and TIMED_OUT return their own results, while FAILED and INCONCLUSIVE
                // both fall through to FAILED and differ only in the log message.
                switch (outcome) {
                    case APPROVED:
                        log.info(MESSAGES[3], username);
                        eventPublisher.store(new ServiceContext(EventType.LOGIN, username));
                        return AuthResult.APPROVED;
                    case FAILED:
                        log.info(MESSAGES[2], username);
                        eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                        break;
                    case TIMED_OUT:
                        log.info(MESSAGES[5], username);
                        eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                        return AuthResult.TIMED_OUT;
                    case INCONCLUSIVE:
                        log.info(MESSAGES[9], username);
                        eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                        break;
                    default:
                        throw new IllegalStateException();
                }
                return AuthResult.FAILED;
            default:
                // A record in any other phase is treated as a programming error.
                throw new IllegalStateException();
        }
    }
    
    @Override
    ChallengeState createRecord(String id) {
        return new ChallengeState(id);
    }
    
}
