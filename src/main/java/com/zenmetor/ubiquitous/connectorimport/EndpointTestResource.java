/*
 * Runs a trial login against a configured RADIUS or LDAP endpoint and reports the outcome as JSON.
 * Each request reads the current settings from the injected store, finds the endpoint of the
 * matching kind by id, gets a Verifier for it from the endpoint handler, and calls verify with an
 * AuthContext built from the submitted username and password. The resulting AuthResult is mapped
 * onto the response's result enum, and an AuthenticationException becomes a FAILED result whose
 * message is built from the whole cause chain. A short hex correlation value sits in the SLF4J MDC
 * while verify runs and is cleared on every exit path. Several branches depend on whether
 * LogResource currently holds a value.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.settings.OperationOutcome;
import com.zenmetor.ubiquitous.settings.OperationResult;
import com.zenmetor.ubiquitous.settings.OperationType;
import com.zenmetor.ubiquitous.settings.Credentials;
import com.zenmetor.ubiquitous.settings.PushResponse;
import com.zenmetor.ubiquitous.settings.PushResult;
import com.zenmetor.ubiquitous.settings.PushType;
import com.zenmetor.ubiquitous.settings.UserRecord;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.auth.AuthenticationException;
import com.zenmetor.ubiquitous.auth.AuthResult;
import com.zenmetor.ubiquitous.auth.AuthContext;
import com.zenmetor.ubiquitous.auth.Verifier;
import com.zenmetor.ubiquitous.dispatch.EndpointHandler;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.IframeMode;
import com.zenmetor.ubiquitous.config.DetailedMessage;
import com.zenmetor.ubiquitous.config.SimpleMessage;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.EmptyMessage;
import com.zenmetor.ubiquitous.config.AuthenticationMode;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.certificate.ShortHexGenerator;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.HexFormat;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * This REST service allows clients to test endpoints.
 */
@Authorized
@ConnectorSetupComplete
@Path("endpoints")
public class EndpointTestResource {

    /**
     * Assigned only at the end of the static block, after the table is filled, because its name is
     * read from that table.
     */
    private static final Logger log;

    /**
     * Read again on every request, so each test runs against the settings as they are at that
     * moment.
     */
    @Context
    private SettingsStore configStore;

    @Context
    private EndpointHandler endpointHandler;

    /**
     * Filled once by the static block; the handlers use its entries as log messages, MDC keys,
     * format templates and joining separators.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        String[] strings = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 2;
        int position = -1;
        int key = 66;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 81;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                // Each char is XORed with the section key combined with a mask that cycles through
                // seven values by the char's index within its chunk.
                chars[index] ^= key ^ mask;
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                // The char right after a chunk gives the next chunk's length, and the position++
                // at the loop top steps over that length char.
                chunkLength = encoded.charAt(position);
            } else if (!secondPart) {
                encoded = "";
                encodedLength = encoded.length();
                chunkLength = 14;
                position = -1;
                key = 54;
                secondPart = true;
            } else {
                break;
            }
        }
        STRINGS = strings;
        log = LoggerFactory.getLogger(STRINGS[6]);
    }

    @POST
    @Path("radius/{endpointId}/tests")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public PushResponse radiusTests(@PathParam("endpointId") String id, UserRecord challenge) {
        // True when LogResource holds a non-null value; it decides which context fields are set
        // and which push type is reported.
        final boolean debugAvailable = LogResource.getCurrentValue() != null;

        UbiquitousConfig config = configStore.getSettings();
        RadiusEndpoint endpoint = findRadiusEndpoint(config, id);
        AuthenticationMode authMode = endpoint.getClient().getAuthenticationMode();
        Verifier verifier = endpointHandler.handle(config, endpoint);

        String username = challenge.username;
        String password = challenge.password;
        AuthContext context = new AuthContext(endpoint);
        context.setUsername(username);
        // Without a current value, the login is also set to the username. In both branches a
        // supplied state is parsed from hex, and parseHex throws IllegalArgumentException for odd
        // length or non-hex chars such as "0a1". That happens before the try, so the MDC is never
        // touched.
        if (!debugAvailable) {
            context.setLogin(username);
            if (challenge.state != null) {
                context.setRadiusState(HexFormat.of().parseHex(challenge.state));
            }
        } else if (challenge.state != null) {
            context.setRadiusState(HexFormat.of().parseHex(challenge.state));
        }

        // The first matching branch sets the type. When none match, for example a current value
        // with any mode other than EmptyMessage, type keeps whatever PushResponse starts with.
        PushResponse response = new PushResponse();
        if (!debugAvailable && authMode instanceof EmptyMessage) response.type = PushType.DIRECT;
        else if (!debugAvailable && authMode instanceof SimpleMessage) response.type = PushType.CHALLENGE;
        else if (!debugAvailable && authMode instanceof DetailedMessage) response.type = PushType.CHALLENGE_INTERACTIVE;
        else if (!debugAvailable && authMode instanceof IframeMode) response.type = PushType.IFRAME;
        else if (debugAvailable && authMode instanceof EmptyMessage) response.type = PushType.IFRAME;
        // The outer block exists only to clear the MDC when anything escapes, including unchecked
        // exceptions from verify or orElseThrow, and then rethrow it; the normal path clears it
        // below.
        try {
            try {
                // Every log line written during this verify carries the same fresh hex value under
                // this key, which ties one test's lines together.
                MDC.put(STRINGS[9], ShortHexGenerator.nextHex());
                log.info(STRINGS[7], username, endpoint.getName());
                AuthResult result = verifier.verify(context, username, password);
                switch (result) {
                    case APPROVED -> {
                        response.result = PushResult.APPROVED;
                    }
                    case TIMED_OUT -> {
                        response.result = PushResult.TIMED_OUT;
                    }
                    case FAILED -> {
                        response.result = PushResult.FAILED;
                    }
                    // INCONCLUSIVE means another round is needed. The RADIUS state is returned as
                    // hex so the client can send it back as challenge.state, and the reply message
                    // is passed on. If the verifier set neither, orElseThrow throws
                    // NoSuchElementException, which the outer block rethrows after clearing the
                    // MDC.
                    case INCONCLUSIVE -> {
                        response.result = PushResult.INCONCLUSIVE;
                        response.state = HexFormat.of().formatHex(context.getRadiusState().orElseThrow());
                        response.replyMessage = context.getReplyMessage().orElseThrow();
                    }
                }
            } catch (AuthenticationException x) {
                log.error(STRINGS[10], x);

                response.result = PushResult.FAILED;
                // Builds one text from every throwable in the cause chain, outermost first, joined
                // by a table separator. With a current value and a non-null message, the message
                // itself is the template with % doubled, so "50% done" becomes "50%% done" and
                // formats back to "50% done", and the two arguments are ignored. A null message
                // uses the simple class name as the template. Any other case formats a table
                // template with the class name and message.
                response.errorMessage = ExceptionUtils.getThrowableList(x).stream().map(e -> {
                    // Read again for each element rather than reusing the flag above, so it
                    // reflects LogResource as it is at that moment.
                    final boolean debugAvailable1 = LogResource.getCurrentValue() != null;
                    final String message = e.getMessage();
                    final String template = debugAvailable1 && message != null
                            ? message.replace("%", "%%")
                            : message == null ? e.getClass().getSimpleName() : STRINGS[2];
                    return String.format(template, e.getClass().getSimpleName(), e.getMessage());
                }).collect(Collectors.joining(STRINGS[4]));
            }
        } catch (Throwable t) {
            MDC.clear();
            throw t;
        }
        MDC.clear();
        return response;
    }

    @POST
    @Path("ldap/{endpointId}/tests")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult ldapTests(@PathParam("endpointId") String id, Credentials credentials) {
        // Same flow as the RADIUS test, except that the login is always set, the type is always
        // DIRECT, and there is no state handling, so INCONCLUSIVE carries nothing further.
        UbiquitousConfig config = configStore.getSettings();
        LdapEndpoint endpoint = findLdapEndpoint(config, id);
        Verifier verifier = endpointHandler.handle(config, endpoint);

        String username = credentials.username;
        String password = credentials.password;
        AuthContext context = new AuthContext(endpoint);
        context.setUsername(username);
        context.setLogin(username);

        OperationResult response = new OperationResult();
        response.type = OperationType.DIRECT;
        try {
            try {
                MDC.put(STRINGS[1], ShortHexGenerator.nextHex());
                log.info(STRINGS[5], username, endpoint.getName());
                AuthResult result = verifier.verify(context, username, password);
                switch (result) {
                    case APPROVED -> {
                        response.result = OperationOutcome.APPROVED;
                    }
                    case TIMED_OUT -> {
                        response.result = OperationOutcome.TIMED_OUT;
                    }
                    case FAILED -> {
                        response.result = OperationOutcome.FAILED;
                    }
                    case INCONCLUSIVE -> {
                        response.result = OperationOutcome.INCONCLUSIVE;
                    }
                }
            } catch (AuthenticationException x) {
                log.error(STRINGS[3], x);

                response.result = OperationOutcome.FAILED;
                // Same cause-chain message as the RADIUS test, using this method's own template
                // and separator entries.
                response.errorMessage = ExceptionUtils.getThrowableList(x).stream().map(e -> {
                    final boolean debugAvailable1 = LogResource.getCurrentValue() != null;
                    final String message = e.getMessage();
                    final String template = debugAvailable1 && message != null
                            ? message.replace("%", "%%")
                            : message == null ? e.getClass().getSimpleName() : STRINGS[8];
                    return String.format(template, e.getClass().getSimpleName(), e.getMessage());
                }).collect(Collectors.joining(STRINGS[0]));
            }
        } catch (Throwable t) {
            MDC.clear();
            throw t;
        }
        MDC.clear();
        return response;
    }


    /**
     * Keeps only RADIUS endpoints and returns the first whose id equals the given one, so with
     * duplicate ids the earliest in the settings wins. With no match it throws NotFoundException,
     * which JAX-RS answers with 404.
     */
    private RadiusEndpoint findRadiusEndpoint(UbiquitousConfig config, String id) {
        return config.getEndpoints().stream()
                .filter(e -> e instanceof RadiusEndpoint).map(e -> (RadiusEndpoint) e)
                .filter(e -> e.getId().equals(id)).findFirst().orElseThrow(NotFoundException::new);
    }


    /**
     * Same lookup restricted to LDAP endpoints, with the same first-match rule and
     * NotFoundException when nothing matches.
     */
    private LdapEndpoint findLdapEndpoint(UbiquitousConfig config, String id) {
        return config.getEndpoints().stream()
                .filter(e -> e instanceof LdapEndpoint).map(e -> (LdapEndpoint) e)
                .filter(e -> e.getId().equals(id)).findFirst().orElseThrow(NotFoundException::new);
    }
}
