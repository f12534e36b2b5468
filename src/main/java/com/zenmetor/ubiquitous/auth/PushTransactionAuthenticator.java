/*
 * Runs a two-round RADIUS login backed by a remote transaction service, keeping a TransactionState
 * record for each attempt. The first round checks the password and may pass the user through;
 * otherwise it creates a transaction for the user and replies with the request token, the State
 * set from the record key, and the transaction id saved. The second round deletes that transaction
 * and approves only if the returned id and username match and the approval is recent enough.
 * Client errors and interruptions publish a FAILED event and are rethrown as
 * AuthenticationException.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.DeleteTransactionRequest;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.TransactionRequest;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.EventType;
import com.zenmetor.ubiquitous.appliance.ServiceContext;
import com.zenmetor.ubiquitous.config.IframeMode;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.settings.IntegrationConfig;

import java.util.HexFormat;
import java.util.Objects;


final class PushTransactionAuthenticator extends AbstractRecordAuthenticator<TransactionState> {
    
    private final IframeMode transactionSource;
    private final AuthenticationMethod passwordVerifier;
    private final AuthPolicy pushPolicy;
    /**
     * A new client is created from this factory in each round rather than kept between rounds.
     */
    private final AuthenticatorFactory clientProvider;
    
    private static final String[] MESSAGES;
    
    static {
        // The string table is packed as length-prefixed, XOR-encoded chunks in two literals
        String[] strings = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The length of the first chunk in the first literal; each later length is the character
        // that follows a chunk.
        int chunkLength = ')';
        int offset = -1;
        int key = 32;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                // The mask cycles with period seven across a chunk, so positions 0, 7 and 14 share
                // one mask.
                int mask = switch (pos % 7) {
                    case 0 -> 45;
                    case 1 -> 59;
                    case 2 -> 2;
                    case 3 -> 52;
                    case 4 -> 36;
                    case 5 -> 56;
                    default -> 13;
                };
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            // Interned, so equal entries share one instance.
            strings[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            // The second literal uses its own first chunk length and key; the lastPart flag makes
            // the loop stop after it.
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u001f';
            offset = -1;
            key = 51;
            lastPart = true;
        }
        // The table has eleven entries, and indices 0 to 10 are all used below.
        MESSAGES = strings;
    }
    
    PushTransactionAuthenticator(RadiusEndpoint endpoint, IframeMode transactionSource, AuthenticationMethod passwordVerifier, AuthPolicy pushPolicy, AuthenticatorFactory clientProvider, RecordStore recordStore, ByteSink random, EventQuery eventPublisher) {
        // MESSAGES[8] goes to the superclass constructor.
        super(endpoint, MESSAGES[8], passwordVerifier, recordStore, random, eventPublisher);
        this.transactionSource = transactionSource;
        this.passwordVerifier = passwordVerifier;
        this.pushPolicy = pushPolicy;
        this.clientProvider = clientProvider;
    }
    
    @Override
    AuthResult evaluate(AuthContext context, String username, String password, TransactionState record) throws AuthenticationException {
        switch (record.state) {
            case INCEPTION:
                // A non-SUCCESS password check fails at once, and no transaction is created.
                if (passwordVerifier.authenticate(context, username, password) != AuthOutcome.SUCCESS) {
                    log.info(MESSAGES[10], username);
                    eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                    return AuthResult.FAILED;
                }
                record.setErrorAttribute(context.getErrorAttribute().orElse(null));
                record.setProxyAttributes(context.getProxyAttributes());
                // When the policy declines a challenge, the user is approved after the password
                // alone and flagged as passed through.
                if (!pushPolicy.shouldChallenge(context, username)) {
                    log.info(MESSAGES[3], username);
                    context.setPassedThrough(true);
                    eventPublisher.store(new ServiceContext(EventType.PASSTHROUGH, username));
                    return AuthResult.APPROVED;
                }
                // createTransaction runs before any context or record update, so if it throws, the
                // record stays at INCEPTION and no State or reply is set.
                try {
                    log.debug(MESSAGES[2]);
                    var client = clientProvider.create();
                    var input = new TransactionRequest();
                    input.username = username;
                    var output = client.createTransaction(input);
                    // The reply text embeds the request token returned by the service.
                    var message = MESSAGES[5].formatted(output.requestToken);
                    context.setRadiusState(HexFormat.of().parseHex(record.getKey()));
                    context.setReplyMessage(message);
                    record.state = TransactionPhase.CHALLENGE;
                    // This id is kept for the second round, where it is compared with the id the
                    // delete call returns.
                    record.transactionId = output.id;
                    log.info(MESSAGES[4], username);
                    return AuthResult.INCONCLUSIVE;
                } catch (LoginTCApplicationClientException | InterruptedException ex) {
                    eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                    throw new AuthenticationException(MESSAGES[7], ex);
                }
            case CHALLENGE:
                try {
                    log.debug(MESSAGES[9]);
                    var client = clientProvider.create();
                    var request = new DeleteTransactionRequest();
                    request.username = username;
                    // The transaction is deleted, and the fields of the returned response decide
                    // the result.
                    var response = client.deleteTransaction(request, record.transactionId);
                    // A null configured timeout falls back to the default before being unboxed to
                    // int.
                    int requestTimeout = Objects.requireNonNullElse(this.endpoint.getApplicationConfig().getRequestTimeout(), IntegrationConfig.DEFAULT_REQUEST_TIMEOUT);
                    // All three checks must pass; with a timeout of 60, a timeSinceApproval of 59
                    // passes and 60 fails, while a mismatched id or username fails whatever the
                    // time.
                    boolean authorized = record.transactionId.equals(response.id) && username.equals(response.username) && response.timeSinceApproval < requestTimeout;
                    if (authorized) {
                        log.info(MESSAGES[1], username);
                        eventPublisher.store(new ServiceContext(EventType.LOGIN, username));
                        return AuthResult.APPROVED;
                    } else {
                        log.info(MESSAGES[0], username);
                        eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                        return AuthResult.FAILED;
                    }
                } catch (LoginTCApplicationClientException | InterruptedException ex) {
                    eventPublisher.store(new ServiceContext(EventType.FAILED, username));
                    throw new AuthenticationException(MESSAGES[6], ex);
                }
            default:
                // Any phase other than INCEPTION or CHALLENGE is rejected.
                throw new IllegalStateException();
        }
    }
    
    @Override
    TransactionState createRecord(String id) {
        return new TransactionState(id);
    }
    
}
