/*
 * Carries multi-round RADIUS authentication state between requests in a RecordStore.
 * doAuthenticate either resumes the record keyed by the hex form of the request's RADIUS State or
 * creates a new one from a random 32-byte nonce, then passes it to the subclass's evaluate.
 * Approval copies the record's error and proxy attributes onto the context. An INCONCLUSIVE result
 * saves the record for the next round, and any other result removes it.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.EventType;
import com.zenmetor.ubiquitous.appliance.ServiceContext;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import java.util.HexFormat;

public abstract class AbstractRecordAuthenticator<T extends AuthRecord> extends AbstractRadiusAuthenticator {
    
    protected final RecordStore store;
    
    private static final String[] logMessages;
    
    // Decodes the class's string table
    static {
        // Built the same way as the parent's table, with its own key and masks; eight entries.
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '9';
        int key = 8;
        boolean lastBlock = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 19;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 106;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 75;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '!';
            key = 93;
            lastBlock = true;
            position = -1;
        }
        logMessages = decoded;
    }
    
    AbstractRecordAuthenticator(RadiusEndpoint endpoint, String clientName, AuthenticationMethod firstFactor, RecordStore store,
            ByteSink random, EventQuery eventPublisher) {
        super(endpoint, clientName, firstFactor, random, eventPublisher);
        this.store = store;
    }
    
    /**
     * The record is either freshly created or resumed from the store; the context's approved flag,
     * set on resumption, tells them apart.
     */
    abstract AuthResult evaluate(AuthContext context, String username, String state, T authRecord) throws AuthenticationException;
    /**
     * Receives a 64-character lowercase hex nonce built from 32 random bytes.
     */
    abstract T createRecord(String nonce);
    
    @Override
    final AuthResult doAuthenticate(AuthContext context, String username, String state) throws AuthenticationException {
            
        T authRecord = null;
        
        if (context.getRadiusState().isPresent()) {
            
            // Continue the pending record stored under the request's RADIUS State
            String recordKey = HexFormat.of().formatHex(context.getRadiusState().get());
            log.trace(logMessages[7], recordKey);
            
            AuthRecord record = store.get(recordKey);
            // An unknown key returns FAILED at once, without calling evaluate or touching the
            // store.
            if (record == null) {
                log.debug(logMessages[3], recordKey);
                return AuthResult.FAILED;
            }
            
            log.trace(logMessages[4]);
            // Sets the flag that suppresses the ATTEMPT event below for a continued exchange.
            context.setApproved(true);
            authRecord = (T) record;
            
        } else {
            
            log.trace(logMessages[0]);
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String nonce = HexFormat.of().formatHex(bytes);
            log.trace(logMessages[5], nonce);
            authRecord = createRecord(nonce);
            
        }
        
        // Only a first round records an ATTEMPT, so one login spread over several requests is
        // counted once.
        if (!context.isApproved()) {
            eventPublisher.store(new ServiceContext(EventType.ATTEMPT, username));
        }
        
        AuthResult result = evaluate(context, username, state, authRecord);
        
        if (result == AuthResult.APPROVED) {
            // The error attribute is cleared to null when the record has none.
            context.setErrorAttribute(authRecord.getAttribute().orElse(null));
            context.setProxyAttributes(authRecord.getProxyAttributes());
        }
        
        // An INCONCLUSIVE record is kept under its key for the next request, while an approved or
        // failed record is removed so a finished exchange cannot be resumed. If evaluate throws,
        // neither branch runs and the exception reaches verify.
        if (result == AuthResult.INCONCLUSIVE) {
            log.trace(logMessages[6], authRecord.getKey());
            store.put(authRecord.getKey(), authRecord);
        } else {
            log.trace(logMessages[1], authRecord.getKey());
            store.remove(authRecord.getKey());
        }
        
        return result;
        
    }

}
