/*
 * Implements the shared verification flow for RADIUS authenticators. verify may normalize the
 * username. A configured monitoring user is approved or refused on the first factor alone; any
 * other user is logged and handed to the subclass's doAuthenticate. On approval, the client's
 * configured static session attributes are built into RADIUS attributes and stored on the
 * AuthContext, and any AuthenticationException records a FAILED event before it is rethrown.
 * Subclasses also get helpers that pick the first matching challenge step and build an optional
 * number-matching prompt.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.EventType;
import com.zenmetor.ubiquitous.appliance.ServiceContext;
import com.zenmetor.ubiquitous.certificate.SecureRandomInt;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpointClientConfiguration;
import com.zenmetor.ubiquitous.config.SessionAttribute;

import java.util.ArrayList;
import java.util.List;

import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusAttributeFactory;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractRadiusAuthenticator implements Verifier {
    
    /**
     * Log and format templates, read by index. Static initializers run in textual order, so the
     * block below must fill this array before the logger field's initializer reads strings[6].
     */
    private static final String[] strings;
    
    // Decodes the class's string table
    static {
        // Each segment after the first is preceded by a char holding its length. Every char is
        // XORed with key ^ mask, where the mask cycles on index mod 7. After the first data block
        // the loop switches to a second block with its own key and stops once that block is used
        // up.
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '1';
        int key = 106;
        boolean lastBlock = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 91;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 86;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // If data remains, the char at the new position gives the next segment's length, and
            // the position++ at the top of the loop steps past it.
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '(';
            key = 29;
            lastBlock = true;
            position = -1;
        }
        strings = decoded;
    }
    
    protected final static Logger log = LoggerFactory.getLogger(strings[6]);
    /**
     * Combines the standard and FreeRADIUS dictionaries so static attributes can be named from
     * either; the dictionary and factory are shared by all instances.
     */
    protected final static Dictionary dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
    protected final static FreeRadiusAttributeFactory attributeFactory = new FreeRadiusAttributeFactory(dictionary);
    
    protected final RadiusEndpoint endpoint;
    /**
     * Source of random bytes for number-match values here and for record nonces in subclasses.
     */
    protected final ByteSink random;
    protected final EventQuery eventPublisher;
    
    private final String clientName;
    private final AuthenticationMethod firstFactor;
    
    AbstractRadiusAuthenticator(RadiusEndpoint endpoint, String clientName, AuthenticationMethod firstFactor, ByteSink random,
            EventQuery eventPublisher) {
        this.endpoint = endpoint;
        this.clientName = clientName;
        this.firstFactor = firstFactor;
        this.random = random;
        this.eventPublisher = eventPublisher;
    }
    
    // Reduces a qualified username to its bare user part
    private static String normalizeUser(String username) {
        if (username.contains("")) {
            return username.substring(0, username.indexOf(""));
        }
        return username.contains("") ? username.substring(username.lastIndexOf("") + 1) : username;
    }
    
    /**
     * Factories are tried in list order and the first non-null step wins, so earlier factories
     * take priority. Returns null when the list is empty or no factory accepts the input.
     */
    protected static AuthenticationStep resolveFirstChallenge(AuthContext context,
            List<AuthenticationStepFactory<?>> factories,
            String input) {
        for (AuthenticationStepFactory<?> factory : factories) {
            AuthenticationStep step = factory.create(context, input);
            if (step != null) {
                return step;
            }
        }
        return null;
    }
    
    /**
     * Returns null when the user's policy has number matching off; otherwise returns the prompt
     * template filled with SecureRandomInt.nextInt(random, 100). A client failure or an
     * interruption becomes an AuthenticationException.
     */
    protected String numberMatchChallenge(String username, LoginTCApplicationClient client) throws AuthenticationException {
        try {
            if (!client.getUserPolicySettings(username).numberMatchingEnabled) {
                return null;
            }
        } catch (LoginTCApplicationClientException | InterruptedException e) {
            throw new AuthenticationException(e);
        }
        return String.format(strings[5], SecureRandomInt.nextInt(random, 100));
    }
    
    /**
     * Final, so subclasses change behaviour only through doAuthenticate.
     */
    @Override
    public final AuthResult verify(AuthContext context, String username, String state)
            throws AuthenticationException {
        
        try {
        
            String user = username;
            
            RadiusEndpointClientConfiguration clientConfig = endpoint.getClient();
            // The reduced name is used for the rest of this call and is written back to the
            // context so later steps see the same name.
            if (clientConfig.isNormalizeUsernames()) {
                user = normalizeUser(username);
                log.debug(strings[7], user);
                context.setUsername(user);
            }
            clientConfig = endpoint.getClient();
            final String monitoringUser = clientConfig.getMonitoringUser();
            
            // Monitoring users are decided by the first factor alone
            if (user.equalsIgnoreCase(monitoringUser)) {
                log.debug(strings[3], monitoringUser);
                // The first factor gets the configured spelling of the monitoring user, not the
                // request's. No doAuthenticate call, ATTEMPT event or static attributes happen on
                // this path.
                AuthOutcome outcome = firstFactor.authenticate(context, monitoringUser, state);
                // A switch expression over the enum with no default must cover every AuthOutcome
                // constant, so adding one breaks compilation here.
                return switch (outcome) {
                    case SUCCESS -> {
                        log.debug(strings[11], monitoringUser);
                        yield AuthResult.APPROVED;
                    }
                    case FAILURE -> {
                        log.warn(strings[10], monitoringUser);
                        yield AuthResult.FAILED;
                    }
                    case INCONCLUSIVE -> {
                        log.debug(strings[0], monitoringUser);
                        yield AuthResult.INCONCLUSIVE;
                    }
                };
            }
            
            if (context.getClientAddress().isPresent()) {
                log.info(strings[1], user, clientName, context.getClientAddress().get(), endpoint.getName());
            } else {
                log.info(strings[9], user, clientName, endpoint.getName());
            }
            // doAuthenticate receives the normalized name when normalization is on.
            AuthResult result = doAuthenticate(context, user, state);
            // Static attributes are attached only on APPROVED; FAILED and INCONCLUSIVE results
            // leave the context's state attributes as they were.
            if (result == AuthResult.APPROVED) {
                RadiusEndpointClientConfiguration clientConfiguration = endpoint.getClient();
                List<Attribute<?>> stateAttributes = new ArrayList<>();
                for (SessionAttribute staticAttribute : clientConfiguration.getStaticAttributes()) {
                    try {
                        // A name the dictionary does not know yields null and is skipped with a
                        // warning. A badly formatted value throws ValueFormatException, which is
                        // logged and skipped, so one bad entry neither drops the others nor blocks
                        // the approval.
                        Attribute<?> attribute = attributeFactory.build(staticAttribute.getName(), staticAttribute.getValue());
                        if (attribute == null) {
                            log.warn(strings[8], staticAttribute.getName());
                        } else {
                            log.debug(strings[4],
                                    staticAttribute.getName(),
                                    staticAttribute.getValue());
                            stateAttributes.add(attribute);
                        }
                    } catch (FreeRadiusAttributeFactory.ValueFormatException vfe) {
                        log.warn(String.format(strings[2], staticAttribute.getName(), staticAttribute.getValue()), vfe);
                    }
                }
                // Sets the built list even when it is empty, for example when every configured
                // entry was skipped.
                context.setStateAttributes(stateAttributes);
            }
            return result;
            
        } catch (AuthenticationException e) {
            // Only a thrown AuthenticationException publishes FAILED here, keyed by
            // context.getLogin(); a FAILED result that is returned normally publishes nothing in
            // this method.
            eventPublisher.store(new ServiceContext(EventType.FAILED, context.getLogin()));
            throw e;
        }
        
    }
    
    /**
     * Subclass hook called only for non-monitoring users. An AuthenticationException it throws
     * goes through the FAILED event above.
     */
    abstract AuthResult doAuthenticate(AuthContext context, String username, String state) throws AuthenticationException;
    
}
