/*
 * Decides how a login is checked. verify first strips the username when the directory settings ask
 * for normalization. The configured monitoring user, and contexts whose bind type is PRIMARY_BIND
 * or EXEMPT_USER_DN, are settled by the first factor alone. Every other login is logged and handed
 * to the subclass's doAuthenticate. Any AuthenticationException raised on the way stores a FAILED
 * event for the context's login and is rethrown. The static block fills the message table, which
 * supplies both the logger name and the log texts.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.EventType;
import com.zenmetor.ubiquitous.appliance.ServiceContext;
import com.zenmetor.ubiquitous.config.DirectorySettings;
import com.zenmetor.ubiquitous.config.LdapEndpoint;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseAuthenticator implements Verifier {
    /**
     * Assigned at the end of the static block, because its name is read from the message table.
     */
    protected static final Logger log;

    /**
     * Supplies the directory settings and the endpoint name used in log lines.
     */
    protected final LdapEndpoint endpoint;
    protected final ByteSink random;
    /**
     * Receives the LOGIN and FAILED events recorded here and in subclasses.
     */
    protected final EventQuery events;

    /**
     * Appears only in log messages. It never takes part in a decision.
     */
    private final String clientId;
    /**
     * The factor run directly for the monitoring user and the two bind-type shortcuts.
     */
    private final AuthenticationMethod firstFactor;

    private static final String[] messages;

    // Decode the message table
    static {
        // Twelve slots, one per decoded segment. Each segment's length is read from the character
        // that follows the previous segment.
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '\u001d';
        int pos = -1;
        int key = 67;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by position. It is combined with the
                // current key before being XORed into each character.
                switch (index % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    case 4:
                        mask = 114;
                        break;
                    case 5:
                        mask = 113;
                        break;
                    default:
                        mask = 112;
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
            // When the first data string is used up, a second pass starts with a new key and a new
            // first length. The end of the second pass stops the loop.
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = 'C';
            pos = -1;
            key = 60;
            secondPart = true;
        }

        messages = decoded;
        // The logger name comes from entry 9, so the table must be complete before this line runs.
        log = LoggerFactory.getLogger(messages[9]);
    }

    BaseAuthenticator(LdapEndpoint endpoint, String clientId, AuthenticationMethod firstFactor,
                      ByteSink random, EventQuery events) {
        this.endpoint = endpoint;
        this.clientId = clientId;
        this.firstFactor = firstFactor;
        this.random = random;
        this.events = events;
    }

    /**
     * When the message table is non-null and the name contains the first separator, only the part
     * before it is kept. Otherwise, if the name contains the other separator, the part after its
     * last occurrence is kept. With neither present, the name is returned unchanged.
     */
    private static String stripDomain(String name) {
        String[] s = AuthenticationException.getMessages();
        boolean contains = name.contains("");
        if (s != null) {
            if (contains) {
                return name.substring(0, name.indexOf(""));
            }
            contains = name.contains("");
        }
        if (contains) {
            return name.substring(name.lastIndexOf("") + 1);
        }
        return name;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected static AuthenticationStep resolveFirstChallenge(AuthContext authContext, List<AuthenticationStepFactory<?>> factories, String passcode) {
        String[] s = AuthenticationException.getMessages();
        for (AuthenticationStepFactory<?> factory : factories) {
            AuthenticationStep step = ((AuthenticationStepFactory) factory).create(authContext, passcode);
            if (s == null || step != null) {
                return step;
            }
        }
        return null;
    }

    @Override
    final public AuthResult verify(AuthContext authContext, String username, String passcode)
            throws AuthenticationException {
        String[] s = AuthenticationException.getMessages();
        try {
            String sam = username;

            DirectorySettings settings = endpoint.getClient();
            if (s != null) {
                // Optionally normalize the username before matching
                if (settings.getNormalizeUsernames()) {
                    sam = stripDomain(username);
                    log.debug(messages[11], sam);
                    // Stores the stripped name so later code, including the catch block, reports
                    // the normalized login.
                    authContext.setLogin(sam);
                }
                settings = endpoint.getClient();
            }

            final String user = settings.getMonitoringUser();
            // The match ignores case, so "Monitor" matches a configured "monitor".
            boolean condition = sam.equalsIgnoreCase(user);
            if (s != null) {
                if (condition) {
                    log.debug(messages[0], user);
                    // Authenticates with the configured spelling, not the caller's. A FAILURE
                    // drops out of the switch to FAILED, and no event is stored for this account.
                    AuthOutcome authOutcome = firstFactor.authenticate(authContext, user, passcode);
                    switch (authOutcome) {
                        case SUCCESS -> {
                            log.debug(messages[5], user);
                            return AuthResult.APPROVED;
                        }
                        case INCONCLUSIVE -> {
                            log.debug(messages[8], user);
                            return AuthResult.INCONCLUSIVE;
                        }
                        case FAILURE -> log.warn(messages[4], user);
                    }
                    return AuthResult.FAILED;
                }

                // For PRIMARY_BIND, SUCCESS and FAILURE store LOGIN and FAILED events.
                // INCONCLUSIVE is only logged and falls out of the switch to the INCONCLUSIVE
                // return.
                if (authContext.getBindType().isPresent()
                        && authContext.getBindType().get().equals(BindType.PRIMARY_BIND)) {
                    log.info(messages[7], sam, endpoint.getName());
                    AuthOutcome authOutcome = firstFactor.authenticate(authContext, sam, passcode);
                    switch (authOutcome) {
                        case SUCCESS -> {
                            events.store(new ServiceContext(EventType.LOGIN, sam));
                            return AuthResult.APPROVED;
                        }
                        case INCONCLUSIVE -> log.debug(messages[2], sam);
                        case FAILURE -> {
                            events.store(new ServiceContext(EventType.FAILED, sam));
                            return AuthResult.FAILED;
                        }
                    }
                    return AuthResult.INCONCLUSIVE;
                }

                // Same handling as the PRIMARY_BIND branch, with a separate log message.
                if (authContext.getBindType().isPresent()
                        && authContext.getBindType().get().equals(BindType.EXEMPT_USER_DN)) {
                    log.info(messages[10], sam, endpoint.getName());
                    AuthOutcome authOutcome = firstFactor.authenticate(authContext, sam, passcode);
                    switch (authOutcome) {
                        case SUCCESS -> {
                            events.store(new ServiceContext(EventType.LOGIN, sam));
                            return AuthResult.APPROVED;
                        }
                        case INCONCLUSIVE -> log.debug(messages[3], sam);
                        case FAILURE -> {
                            events.store(new ServiceContext(EventType.FAILED, sam));
                            return AuthResult.FAILED;
                        }
                    }
                    return AuthResult.INCONCLUSIVE;
                }

                // Reuses condition to choose the log line that includes the client address.
                condition = authContext.getClientAddress().isPresent();
            }

            if (condition) {
                log.info(messages[1], sam, clientId, authContext.getClientAddress().get(), endpoint.getName());
                // With a null table, condition still holds the monitoring-user match, so both
                // lines can be logged.
                if (s == null) {
                    log.info(messages[6], sam, clientId, endpoint.getName());
                }
            } else {
                log.info(messages[6], sam, clientId, endpoint.getName());
            }
            return doAuthenticate(authContext, sam, passcode);
        } catch (AuthenticationException ex) {
            // getLogin returns the normalized name if it was set above.
            events.store(new ServiceContext(EventType.FAILED, authContext.getLogin()));
            throw ex;
        }
    }

    /**
     * Called only for logins that none of the shortcuts in verify settled.
     */
    abstract AuthResult doAuthenticate(AuthContext authContext, String username, String passcode)
            throws AuthenticationException;
}
