package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.auth.AuthContext;
import com.zenmetor.ubiquitous.auth.AuthResult;
import com.zenmetor.ubiquitous.auth.AuthenticationException;
import com.zenmetor.ubiquitous.auth.AuthenticatorProvider;
import com.zenmetor.ubiquitous.auth.BindType;
import com.zenmetor.ubiquitous.appliance.LdapClient;
import com.zenmetor.ubiquitous.appliance.LdapException;
import com.zenmetor.ubiquitous.appliance.ServiceFactory;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.certificate.ShortHexGenerator;
import com.zenmetor.ubiquitous.config.AuthenticationSource;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.LdapAuthenticationSource;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.LDAPListenerRequestHandler;
import com.unboundid.ldap.protocol.AddRequestProtocolOp;
import com.unboundid.ldap.protocol.AddResponseProtocolOp;
import com.unboundid.ldap.protocol.BindRequestProtocolOp;
import com.unboundid.ldap.protocol.BindResponseProtocolOp;
import com.unboundid.ldap.protocol.CompareRequestProtocolOp;
import com.unboundid.ldap.protocol.CompareResponseProtocolOp;
import com.unboundid.ldap.protocol.DeleteRequestProtocolOp;
import com.unboundid.ldap.protocol.DeleteResponseProtocolOp;
import com.unboundid.ldap.protocol.ExtendedRequestProtocolOp;
import com.unboundid.ldap.protocol.ExtendedResponseProtocolOp;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.ModifyDNRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyDNResponseProtocolOp;
import com.unboundid.ldap.protocol.ModifyRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyResponseProtocolOp;
import com.unboundid.ldap.protocol.SearchRequestProtocolOp;
import com.unboundid.ldap.protocol.SearchResultDoneProtocolOp;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * LDAP listener request handler.
 *
 * <p>Authenticates simple binds and forwards search requests to the directory configured for the endpoint whose
 * client subnets contain the client's address. Add, compare, delete, extended, modify and modify DN requests are
 * refused.</p>
 */
public final class LdapRequestHandler extends LDAPListenerRequestHandler {

    private static final String[] STRINGS = decodeStrings();
    private static final Logger LOG = LoggerFactory.getLogger(STRINGS[90]);
    private static final int MAX_VALUE_LENGTH = 1024; // Maximum accepted bind DN length
    private final ServiceFactory backend;
    private final SettingsStore settingsStore;
    private final AuthenticatorProvider authenticatorProvider;
    private final LDAPListenerClientConnection connection;

    /**
     * Constructs a request handler that is not bound to a client connection.
     * @param backend the factory for backend directory clients
     */
    public LdapRequestHandler(ServiceFactory backend, SettingsStore settingsStore, AuthenticatorProvider authenticatorProvider) {
        this.backend = backend;
        this.settingsStore = settingsStore;
        this.authenticatorProvider = authenticatorProvider;
        this.connection = null;
    }

    private LdapRequestHandler(ServiceFactory backend, SettingsStore settingsStore, AuthenticatorProvider authenticatorProvider, LDAPListenerClientConnection conn) {
        this.backend = backend;
        this.settingsStore = settingsStore;
        this.authenticatorProvider = authenticatorProvider;
        this.connection = conn;
    }

    // Messages are stored XOR-encoded in two packed blocks; each chunk after the first is preceded by its length
    private static String[] decodeStrings() {
        String[] strings = new String[95];
        int count = decodeBlock(strings, 0, "", ';', 31);
        decodeBlock(strings, count, "", ')', 56);
        return strings;
    }

    private static int decodeBlock(String[] strings, int count, String block, char firstLength, int key) {
        int length = block.length();
        char chunkLength = firstLength;
        int pos = 0;
        while (true) {
            strings[count++] = decode(block.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = block.charAt(pos);
            pos++;
        }
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 117;
                    break;
                case 4:
                    mask = 96;
                    break;
                case 5:
                    mask = 41;
                    break;
                default:
                    mask = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    @Override
    public LdapRequestHandler newInstance(LDAPListenerClientConnection connection) {
        MDC.put(STRINGS[20], ShortHexGenerator.nextHex());
        return new LdapRequestHandler(backend, settingsStore, authenticatorProvider, connection);
    }

    /**
     * Drops the connection's bind state and clears thread-bound MDC logging context upon connection closure.
     */
    @Override
    public void closeInstance() {
        if (connection != null) {
            BindContextFactory.remove(connection);
        }
        MDC.clear();
    }

    /**
     * Processes a BIND request from the LDAP client.
     *
     * @param msgID   the LDAP message ID
     * @param request the BIND request protocol operation
     * @param controls optional list of controls accompanying the request
     * @return an LDAPMessage containing the result of the bind operation
     */
    @Override
    public LDAPMessage processBindRequest(int msgID, BindRequestProtocolOp request, List<Control> controls) {
        MDC.put(STRINGS[65], ShortHexGenerator.nextHex());

        UbiquitousConfig config = settingsStore.getSettings();
        LOG.info(STRINGS[36]);
        LOG.trace(STRINGS[44], msgID);
        String bindDN = request.getBindDN();
        String clientAddr = clientAddress();
        LOG.info(STRINGS[39], bindDN, clientAddr);
        try {
            // A SASL bind carries no simple password: it fails here and gets an error response
            String password = new String(request.getSimplePassword().getValue());
            // A bind without a DN is accepted without authentication
            if (null != bindDN && !bindDN.isEmpty()) {
                InetAddress clientIp = (connection == null) ? null : connection.getSocket().getInetAddress();
                LdapEndpoint endpoint = findMatchingSource(clientIp, config);
                if (endpoint == null) {
                    LOG.warn(STRINGS[35], clientAddr);
                    return buildBindError(msgID, ResultCode.UNWILLING_TO_PERFORM, STRINGS[75]);
                } else {
                    LOG.debug(STRINGS[49], endpoint.getName(), clientAddr);
                }
                // Track the bind state of this connection
                BindContext ctx = BindContextFactory.create(connection);
                ctx.begin();
                LOG.trace(STRINGS[78], connection.getConnectionID(),
                        connection.getSocket().getInetAddress().getHostAddress(),
                        connection.getSocket().getPort(),
                        connectionKey(connection),
                        ctx.primary
                );
                // choose the right bind path
                BindType bindType = chooseBindType(endpoint, ctx, bindDN, clientAddr);
                if (bindType == BindType.PRIMARY_BIND) {
                    LOG.info(STRINGS[68], bindDN);
                }
                boolean authenticated = authenticate(bindDN, password, endpoint, bindType);
                if (authenticated) {
                    if (bindType == BindType.PRIMARY_BIND) {
                        ctx.commit();
                        LOG.info(STRINGS[84], clientAddr);
                    }
                    LOG.info(STRINGS[26], bindDN, endpoint.getName());
                    return buildSuccessResponse(msgID);
                } else {
                    LOG.warn(STRINGS[46], bindDN, endpoint.getName());
                    return buildBindError(msgID, ResultCode.INVALID_CREDENTIALS, STRINGS[52]);
                }
            } else {
                LOG.debug(STRINGS[13]);
            }
            return buildSuccessResponse(msgID);
        } catch (Exception e) {
            LOG.error(STRINGS[7], bindDN, e.getMessage(), e);
            return buildBindError(msgID, ResultCode.OTHER, STRINGS[19]);
        }
    }

    /**
     * Processes an LDAP SEARCH request from the client.
     * IP-bound endpoint identification is used to resolve the appropriate directory configuration.
     * The query is then executed against the backend directory instance.
     * Search results are returned to the client as LDAPMessages.
     *
     * @param msgID    The LDAP message ID for the search request.
     * @param request  The parsed SearchRequestProtocolOp from the client.
     * @param controls Optional list of controls included in the request.
     * @return An LDAPMessage representing the result or an error.
     */
    @Override
    public LDAPMessage processSearchRequest(int msgID, SearchRequestProtocolOp request, List<Control> controls) {
        UbiquitousConfig config = settingsStore.getSettings();
        LOG.info(STRINGS[71]);
        LOG.trace(STRINGS[53], msgID);
        LOG.trace(STRINGS[43], request);
        LOG.trace(STRINGS[85], controls);

        String baseDN = request.getBaseDN();
        String filter = request.getFilter().toString();
        LOG.trace(STRINGS[30]);
        LOG.trace(STRINGS[69], baseDN);
        LOG.trace(STRINGS[76], filter);
        LOG.trace(STRINGS[58], request.getScope());
        LOG.trace(STRINGS[33], request.getSizeLimit());
        LOG.trace(STRINGS[37], request.getTimeLimit());
        LOG.trace(STRINGS[91], request.typesOnly());
        LOG.trace(STRINGS[63], request.getAttributes());
        String clientAddr = clientAddress();
        LOG.info(STRINGS[89], baseDN, filter, request.getScope(), clientAddr);
        try {
            // Determine the endpoint whose client subnets contain the client's IP
            InetAddress clientIp = (connection == null) ? null : connection.getSocket().getInetAddress();
            LdapEndpoint endpoint = findMatchingSource(clientIp, config);
            if (endpoint == null) {
                LOG.warn(STRINGS[55], clientAddr);
                LOG.warn(STRINGS[92], config.getEndpoints().stream().filter(s -> s instanceof LdapEndpoint).map(s -> s.getName()).toList());
                return buildErrorResponse(msgID, ResultCode.UNWILLING_TO_PERFORM, STRINGS[25]);
            } else {
                LOG.info(STRINGS[50], endpoint.getName(), clientAddr);
                LOG.info(STRINGS[3], endpoint.getName(), endpoint.getClient().getClients());
            }
            // Resolve the matching directory configuration
            DirectoryConfig selectedView = findView(endpoint);
            if (selectedView != null) {
                LDAPMessage response = handleSearch(msgID, request, endpoint, controls);
                LOG.info(STRINGS[17], response.getMessageID(), response.getProtocolOpType());
                return response;
            } else {
                LOG.warn(STRINGS[5], endpoint.getName());
                return buildErrorResponse(msgID, ResultCode.UNWILLING_TO_PERFORM, STRINGS[67]);
            }
        } catch (Exception e) {
            LOG.error(STRINGS[10], baseDN, e.getMessage(), e);
            LDAPMessage response = buildErrorResponse(msgID, ResultCode.OTHER, STRINGS[88]);
            LOG.info(STRINGS[9], response.getMessageID(), ResultCode.OTHER);
            return response;
        }
    }

    private DirectoryConfig findView(LdapEndpoint ep) {
        AuthenticationSource authentication = ep.getAuthentication();
        if (!(authentication instanceof LdapAuthenticationSource))
            return null;
        Directory directory = ((LdapAuthenticationSource) authentication).getSource();
        if (!(directory instanceof DirectoryConfig))
            return null;
        return (DirectoryConfig) directory;
    }

    // =============================
    // Search request handling
    // =============================
    private SearchResult performSearch(SearchRequestProtocolOp request, LdapEndpoint endpoint) {
        String baseDN = request.getBaseDN();
        String filter = request.getFilter().toString();
        try {
            String[] attributes = request.getAttributes().toArray(new String[0]);
            String clientAddr = clientAddress();
            LOG.info(STRINGS[14], baseDN, filter, clientAddr);
            DirectoryConfig selectedView = findView(endpoint);

            if (selectedView == null) {
                LOG.warn(STRINGS[27], endpoint.getName());
                return null;
            }
            LOG.info(STRINGS[8], selectedView.getName(), selectedView.getConnection().getHost(), selectedView.getConnection().getPort(), selectedView.getSearch().getBaseDn(), selectedView.getSearch().getFilter());
            // Searches stay inside the view's base DN; one outside it finds no such object
            if (!DN.isDescendantOf(baseDN, selectedView.getSearch().getBaseDn(), true)) {
                return null;
            }
            try (LdapClient connection = backend.create(selectedView, LOG).connect()) {
                SearchRequest sr = new SearchRequest(baseDN, SearchScope.valueOf(request.getScope().intValue()), filter, attributes);
                sr.setSizeLimit(1);        // return at most 1 entry
                sr.setTimeLimitSeconds(30); // cap server time
                try {
                    sr.setControls(new SimplePagedResultsControl(1)); // page size 1
                } catch (Exception e) {
                    // If the paging control cannot be set, proceed without it
                    LOG.debug(STRINGS[34], e.getMessage());
                }
                LOG.info(STRINGS[6], selectedView.getName(), selectedView.getConnection().getHost(), sr.getBaseDN(), sr.getScope(), sr.getFilter(), Arrays.toString(sr.getAttributes()), sr.getSizeLimit(), sr.getTimeLimitSeconds());
                SearchResult result = connection.search(sr);
                LOG.info(STRINGS[80], (result == null ? STRINGS[29] : result.getEntryCount()));
                return result;
            }
        } catch (LdapException e) {
            LOG.warn(STRINGS[41], baseDN, filter, e.getMessage());
            throw new RuntimeException(STRINGS[62], e);
        } catch (Exception e) {
            LOG.error(STRINGS[2], baseDN, filter, e.getMessage(), e);
            throw new RuntimeException(STRINGS[51], e);
        }
    }

    private LDAPMessage buildSearchDone(int msgID, SearchResult result) {
        LOG.info(STRINGS[48], result.getEntryCount(), result.getResultCode(), result.getMatchedDN(), result.getDiagnosticMessage());
        if (result.getEntryCount() <= 0) {
            SearchResultDoneProtocolOp done = new SearchResultDoneProtocolOp(ResultCode.SUCCESS_INT_VALUE, null, STRINGS[93], null);
            LOG.info(STRINGS[11], Integer.valueOf(ResultCode.SUCCESS_INT_VALUE));
            return new LDAPMessage(msgID, done);
        }
        // Log the first few entries with attributes
        for (int i = 0; i < Math.min(3, result.getEntryCount()); i++) {
            SearchResultEntry e = result.getSearchEntries().get(i);
            LOG.info(STRINGS[73], i, e.getDN(), e.getAttributes());
        }
        SearchResultDoneProtocolOp done = new SearchResultDoneProtocolOp(ResultCode.SUCCESS_INT_VALUE, null, null, result.getReferralURLs() != null ? List.of(result.getReferralURLs()) : null);
        LOG.info(STRINGS[83], Integer.valueOf(ResultCode.SUCCESS_INT_VALUE));
        LDAPMessage msg = new LDAPMessage(msgID, done);
        LOG.info(STRINGS[15], msg.getMessageID(), msg.getProtocolOp());
        return msg;
    }

    private void sendSearchEntry(int msgID, SearchResultEntry entry, List<Control> controls) {
        try {
            LOG.info(STRINGS[77], msgID, entry.getDN(), entry.getAttributes());
            Control[] controlArray = (controls == null) ? new Control[0] : controls.toArray(new Control[0]);
            connection.sendSearchResultEntry(msgID, entry, controlArray);
        } catch (Exception e) {
            LOG.error(STRINGS[4], entry.getDN(), e.getMessage(), e);
            throw new RuntimeException(STRINGS[1], e);
        }
    }

    private LDAPMessage handleSearch(int msgID, SearchRequestProtocolOp request, LdapEndpoint endpoint, List<Control> controls) {
        try {
            SearchResult result = performSearch(request, endpoint);
            if (result != null) {
                LOG.info(STRINGS[16], request.getBaseDN(), endpoint.getName(), result.getEntryCount());
                LOG.info(STRINGS[18], result.getResultCode(), result.getMatchedDN(), result.getDiagnosticMessage(), result.getReferralURLs());
                if (result.getEntryCount() > 0) {
                    LOG.info(STRINGS[56], result.getEntryCount());
                    for (SearchResultEntry entry : result.getSearchEntries()) {
                        sendSearchEntry(msgID, entry, controls);
                    }
                    LOG.info(STRINGS[38], result.getEntryCount());
                } else {
                    LOG.info(STRINGS[24]);
                }
                return buildSearchDone(msgID, result);
            } else {
                LOG.warn(STRINGS[0], request.getBaseDN(), endpoint.getName());
                return buildErrorResponse(msgID, ResultCode.NO_SUCH_OBJECT, STRINGS[86]);
            }
        } catch (Exception e) {
            LOG.error(STRINGS[40], request.getBaseDN(), e.getMessage(), e);
            return buildErrorResponse(msgID, ResultCode.OTHER, STRINGS[59]);
        }
    }

    private LDAPMessage buildErrorResponse(int msgID, ResultCode code, String message) {
        SearchResultDoneProtocolOp done = new SearchResultDoneProtocolOp(code.intValue(), null, message, null);
        return new LDAPMessage(msgID, done);
    }

    private String clientAddress() {
        try {
            return (connection == null) ? STRINGS[42] : connection.getSocket().getInetAddress().getHostAddress();
        } catch (Exception e) {
            LOG.warn(STRINGS[79], e.getMessage());
            return STRINGS[42];
        }
    }

    private static LdapEndpoint findMatchingSource(InetAddress clientIp, UbiquitousConfig config) {
        return config
            .getEndpoints()
            .stream()
            .filter(s -> s instanceof LdapEndpoint)
            .map(s -> (LdapEndpoint) s)
            .filter(ldapEndpoint ->
                ldapEndpoint.getClient().getClients().stream().anyMatch(cidr -> {
                    String net = cidr.contains("") ? cidr : cidr + STRINGS[22];
                    SubnetUtils su = new SubnetUtils(net);
                    su.setInclusiveHostCount(true);
                    SubnetUtils.SubnetInfo info = su.getInfo();
                    // The client subnets are IPv4 only: an IPv6 client matches none of them
                    return clientIp instanceof Inet4Address && info.isInRange(clientIp.getHostAddress());
                })
            )
            .findFirst()
            .orElse(null);
    }

    private boolean authenticate(String bindDN, String password, LdapEndpoint endpoint, BindType bindType) {
        try {
            UbiquitousConfig config = settingsStore.getSettings();
            String uid = extractUid(bindDN);
            AuthContext ctx = new AuthContext(endpoint);
            ctx.setUsername(uid);
            ctx.setLogin(uid);
            ctx.setClientAddress(clientAddress());
            ctx.setBindType(bindType);
            AuthResult result = authenticatorProvider.createVerifier(config, endpoint).verify(ctx, uid, password);
            return result == AuthResult.APPROVED;
        } catch (AuthenticationException e) {
            LOG.warn(STRINGS[32], bindDN, e.getMessage(), e);
            return false;
        } catch (Exception e) {
            LOG.error(STRINGS[94], bindDN, e.getMessage(), e);
            return false;
        }
    }

    private String connectionKey(LDAPListenerClientConnection c) {
        return c.getSocket().getInetAddress().getHostAddress() + "" + c.getSocket().getPort() + "" + c.getConnectionID();
    }

    /**
     * Decide the bind type for this request.
     * @return PRIMARY_BIND to perform primary flow, EXEMPT_USER_DN for per-request path initiation,
     *         or null if neither applies.
     */
    private BindType chooseBindType(LdapEndpoint endpoint, BindContext ctx, String bindDN, String clientAddr) {
        Boolean bindRequired = endpoint.getClient().getExemptPrimaryBind();
        List<String> exempt = endpoint.getClient().getExemptDns();

        if (bindRequired != null && bindRequired) {
            boolean isPrimary = !ctx.primary;
            if (isPrimary) {
                LOG.debug(STRINGS[61], ctx.label);
                return BindType.PRIMARY_BIND;
            }
            LOG.debug(STRINGS[54], ctx.label);
            return null; // do nothing
        }
        // Bind not required and no exemptions configured: nothing to do
        if (exempt.isEmpty()) {
            LOG.debug(STRINGS[74], endpoint.getName());
            return null;
        }
        // Exemptions configured → only exempt users trigger bind
        boolean isExemptUser = DnMatcher.matchesAny(bindDN, exempt);
        if (isExemptUser) {
            LOG.debug(STRINGS[28], bindDN);
            return BindType.EXEMPT_USER_DN;
        }
        LOG.debug(STRINGS[47], bindDN, exempt);
        return null;
    }

    /**
     * Extracts the value of the first RDN from a bind DN (CN=user,OU=...,DC=... yields user).
     *
     * Returns "" if the input is empty, too long or unparsable, and the input itself if the DN has no RDN.
     */
    private String extractUid(String input) {
        // ----- Len check -----
        if (input == null || input.isEmpty())
            return "";
        if (input.length() > MAX_VALUE_LENGTH) {
            LOG.warn(STRINGS[70], input.length(), MAX_VALUE_LENGTH);
            return "";
        }

        // Use the value of the first RDN
        if (input.contains("")) {
            try {
                DN dn = new DN(input);
                RDN rdn = dn.getRDN();
                if (rdn == null)
                    return input;

                String[] values = rdn.getAttributeValues();
                if (values == null || values.length <= 0)
                    return "";
                return values[0];
            } catch (LDAPException e) {
                LOG.warn(STRINGS[60], input, e.getMessage());
                return "";
            }
        }

        // Otherwise leave the input as-is
        return input;
    }

    /**
     * Builds a successful bind response.
     *
     * @param msgID message Id
     */
    private LDAPMessage buildSuccessResponse(int msgID) {
        BindResponseProtocolOp response = new BindResponseProtocolOp(ResultCode.SUCCESS_INT_VALUE, null, null, null, null);
        return new LDAPMessage(msgID, response);
    }

    /**
     * Builds a failed bind response.
     *
     * @param msgID message Id
     * @param resultCode behavioral resultCode
     * @param diagnosticMessage bindError message
     */
    private LDAPMessage buildBindError(int msgID, ResultCode resultCode, String diagnosticMessage) {
        BindResponseProtocolOp response = new BindResponseProtocolOp(resultCode.intValue(), null, diagnosticMessage, null, null);
        return new LDAPMessage(msgID, response);
    }

    /**
     * Refuses an ADD request.
     * @param msgID the LDAP message ID
     * @param request the unsupported ADD request
     * @param controls optional list of controls accompanying the request
     * @return a result indicating unsupported Add operation
     */
    @Override
    public LDAPMessage processAddRequest(int msgID, AddRequestProtocolOp request, List<Control> controls) {
        LOG.debug(STRINGS[21]);
        AddResponseProtocolOp response = new AddResponseProtocolOp(ResultCode.UNWILLING_TO_PERFORM_INT_VALUE, null, STRINGS[12], null);
        return new LDAPMessage(msgID, response);
    }

    /**
     * Handles a COMPARE request from a client.
     * <p>
     * This method is invoked by the LDAP SDK when a client sends a COMPARE operation.
     * This handler does not support attribute comparison and always returns
     * {@code ResultCode.UNWILLING_TO_PERFORM}.
     * </p>
     *
     * @param msgID   The message ID of the LDAP request.
     * @param request The COMPARE request protocol op.
     * @param controls Optional controls accompanying the request.
     * @return An {@link LDAPMessage} containing a {@link CompareResponseProtocolOp}
     *         with a {@code UNWILLING_TO_PERFORM} result code.
     */
    @Override
    public LDAPMessage processCompareRequest(int msgID, CompareRequestProtocolOp request, List<Control> controls) {
        LOG.debug(STRINGS[81]);
        CompareResponseProtocolOp response = new CompareResponseProtocolOp(ResultCode.UNWILLING_TO_PERFORM_INT_VALUE, null, STRINGS[66], null);
        return new LDAPMessage(msgID, response);
    }

    /**
     * Refuses a DELETE request.
     * @param msgID the LDAP message ID
     * @param request the unsupported DELETE request
     * @param controls optional list of controls accompanying the request
     * @return a result indicating unsupported delete operation
     */
    @Override
    public LDAPMessage processDeleteRequest(int msgID, DeleteRequestProtocolOp request, List<Control> controls) {
        LOG.debug(STRINGS[87]);
        DeleteResponseProtocolOp response = new DeleteResponseProtocolOp(ResultCode.UNWILLING_TO_PERFORM_INT_VALUE, null, STRINGS[23], null);
        return new LDAPMessage(msgID, response);
    }

    /**
     * Refuses an EXTENDED request.
     * @param msgID the LDAP message ID
     * @param request the unsupported EXTENDED request
     * @param controls optional list of controls accompanying the request
     * @return a result indicating unsupported extended operation
     */
    @Override
    public LDAPMessage processExtendedRequest(int msgID, ExtendedRequestProtocolOp request, List<Control> controls) {
        LOG.debug(STRINGS[31]);
        ExtendedResponseProtocolOp response = new ExtendedResponseProtocolOp(ResultCode.UNWILLING_TO_PERFORM_INT_VALUE, null, STRINGS[57], null, null, null);
        return new LDAPMessage(msgID, response);
    }

    /**
     * Refuses a MODIFY request.
     * @param msgID the LDAP message ID
     * @param request the unsupported MODIFY request
     * @param controls optional list of controls accompanying the request
     * @return a result indicating unsupported modify operation
     */
    @Override
    public LDAPMessage processModifyRequest(int msgID, ModifyRequestProtocolOp request, List<Control> controls) {
        LOG.debug(STRINGS[82]);
        ModifyResponseProtocolOp response = new ModifyResponseProtocolOp(ResultCode.UNWILLING_TO_PERFORM_INT_VALUE, null, STRINGS[72], null);
        return new LDAPMessage(msgID, response);
    }

    /**
     * Refuses a MODIFY DN request.
     * @param msgID the LDAP message ID
     * @param request the unsupported MODIFY DN request
     * @param controls optional list of controls accompanying the request
     * @return a result indicating unsupported modify DN operation
     */
    @Override
    public LDAPMessage processModifyDNRequest(int msgID, ModifyDNRequestProtocolOp request, List<Control> controls) {
        LOG.debug(STRINGS[64]);
        ModifyDNResponseProtocolOp response = new ModifyDNResponseProtocolOp(ResultCode.UNWILLING_TO_PERFORM_INT_VALUE, null, STRINGS[45], null);
        return new LDAPMessage(msgID, response);
    }
}
