/*
 * Opens one connection to an LDAP directory with the UnboundID SDK and runs lookups against it:
 * free searches, an existence check, reading attribute values of one user entry, and password
 * checks by binding as that user's DN. connect() must be called first, because every query method
 * throws IllegalStateException while the connection is null. Before searching, methods bind again
 * with the search credentials from the configuration when there are any, so the identity the
 * connection is bound as shifts between calls. After authenticate, it stays bound as the user. Log
 * texts come from an indexed table read through s().
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.config.AuthenticationMethod;
import com.zenmetor.ubiquitous.config.Credentials;
import com.zenmetor.ubiquitous.config.CertificateTrust;
import com.zenmetor.ubiquitous.config.CertificateTrustBase;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.LdapConnectionConfig;
import com.zenmetor.ubiquitous.config.SearchConfig;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SingleServerSet;
import com.unboundid.ldap.sdk.StartTLSPostConnectProcessor;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.ssl.SSLUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Queries a directory.
 */
public class LdapClient implements AutoCloseable {
    /**
     * Supplies the endpoint, the encryption choice and the search settings (base DN, username
     * attribute, extra filter, bind method) that every method reads.
     */
    private final DirectoryConfig config;
    /**
     * The one-argument constructor sets the no-op SLF4J logger, so the logging calls below need no
     * null checks.
     */
    private final Logger logger;

    /**
     * Stays null until connect() succeeds. All query methods share this one connection, and their
     * bind calls change its authenticated identity.
     */
    private LDAPConnection connection;

    public LdapClient(DirectoryConfig config) {
        this.config = config;
        logger = NOPLogger.NOP_LOGGER;
    }

    public LdapClient(DirectoryConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * A CertificateTrust value gives an SSL socket factory, so TLS starts with the first byte. A
     * CertificateTrustBase value gives a StartTLS post-connect processor. Any other value leaves
     * both null and connects in plain text. CertificateTrust is tested first, so a value that is
     * an instance of both types takes the socket-factory path. The method returns this so calls
     * can be chained.
     */
    public LdapClient connect() throws LdapException {
        final LdapConnectionConfig endpoint = config.getConnection();

        final var encryption = endpoint.getEncryption();

        try {
            SSLSocketFactory sslSocketFactory = null;
            StartTLSPostConnectProcessor startTLSPostConnectProcessor = null;

            // Used only as the label in the debug log below. The CertificateTrust branch replaces
            // it.
            String type = s(10);
            if (encryption instanceof CertificateTrust) {
                var trustConfig = (CertificateTrust) encryption;

                type = s(2);

                // The enabled flag decides whether the JVM's default CA issuers are trusted along
                // with the configured certificates.
                final var trustKeyStore = createTrustManagerFactory(trustConfig.isEnabled(),
                        trustConfig.getCertificates());

                sslSocketFactory = new SSLUtil(trustKeyStore.getTrustManagers()).createSSLSocketFactory();
            } else if (encryption instanceof CertificateTrustBase) {
                var trustConfig = (CertificateTrustBase) encryption;

                final var trustKeyStore = createTrustManagerFactory(trustConfig.isEnabled(),
                        trustConfig.getCertificates());

                final var sslContext = new SSLUtil(trustKeyStore.getTrustManagers()).createSSLContext();

                startTLSPostConnectProcessor = new StartTLSPostConnectProcessor(sslContext);
            }

            // The two null arguments are the connection options and the bind request, so the
            // connection opens unbound. Any bind happens later in testBind or findEntry.
            final ServerSet serverSet = new SingleServerSet(endpoint.getHost(), endpoint.getPort(), sslSocketFactory,
                    null, null, startTLSPostConnectProcessor);

            logger.debug(s(0), type, endpoint.getHost(), endpoint.getPort());

            // Opens the socket. When the StartTLS processor is set, TLS is negotiated before the
            // connection is returned.
            connection = serverSet.getConnection();
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is a subclass of GeneralSecurityException. Catching it
            // first makes it escape as an unchecked exception instead of LdapException.
            throw new RuntimeException(e);
        } catch (IOException | LDAPException | GeneralSecurityException e) {
            throw new LdapException(e);
        }

        return this;
    }

    /**
     * Needs a connection and a successful testBind, so the configured search credentials are bound
     * before the caller's request runs. The caller's request is sent unchanged, and the full
     * result is returned. The logs show only the first entry's DN and the entry count.
     */
    public SearchResult search(SearchRequest searchRequest) throws LdapException {
        try {
            if (connection == null) {
                throw new IllegalStateException(s(13));
            }

            if (!testBind()) {
                throw new LdapException(s(24));
            }

            logger.info(s(21), searchRequest.getBaseDN(), searchRequest.getScope(), searchRequest.getFilter(),
                    Arrays.toString(searchRequest.getAttributes()), searchRequest.getSizeLimit(),
                    searchRequest.getTimeLimitSeconds());

            if (connection != null) {
                logger.info(s(23), connection.getConnectedAddress(), connection.getConnectedPort(),
                        connection.isConnected());
            }

            final SearchResult searchResult = connection.search(searchRequest);

            logger.info(s(16), searchResult.getEntryCount(), searchResult.getReferenceCount(),
                    searchResult.getResultCode());

            if (searchResult.getEntryCount() > 0) {
                final String dn = searchResult.getSearchEntries().get(0).getDN();

                logger.info(s(1), dn);

                if (searchResult.getEntryCount() > 1) {
                    logger.info(s(12), searchResult.getEntryCount());
                }
            } else {
                logger.warn(s(3), searchRequest.getBaseDN(), searchRequest.getFilter());
            }

            return searchResult;
        } catch (LDAPException e) {
            // When the server stops at the size limit, the partial result carried by an
            // LDAPSearchException is returned as a normal result. Any other failure, or a missing
            // partial result, becomes an LdapException.
            if (e.getResultCode().equals(ResultCode.SIZE_LIMIT_EXCEEDED)) {
                logger.warn(s(7), e.getMessage());

                if (e instanceof LDAPSearchException) {
                    final SearchResult searchResult = ((LDAPSearchException) e).getSearchResult();

                    if (searchResult != null) {
                        logger.debug(s(18), searchResult.getEntryCount(), searchResult.getReferenceCount());

                        return searchResult;
                    }
                }
            }

            throw new LdapException(e);
        }
    }

    public List<String> findAttributeValues(String username) throws LdapException {
        if (connection == null) {
            throw new IllegalStateException();
        }

        // findEntry throws LdapException when the username matches no entry or more than one, so
        // this method never returns for an ambiguous user.
        final SearchResultEntry result = findEntry(username, s(11));

        String[] attributeValues = result.getAttributeValues(s(14));
        if (attributeValues == null) {
            // An entry that lacks the attribute gives an empty, immutable list rather than null.
            return List.of();
        }

        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove elements.
        return Arrays.asList(attributeValues);
    }

    // checks that at least one entry matching the search configuration is present in the directory
    public boolean exists() throws LdapException {
        // Unlike findEntry, this does not bind with the search credentials first. It searches
        // under whatever identity the connection currently holds.
        try {
            if (connection == null) {
                throw new IllegalStateException();
            }

            final SearchConfig searchConfig = config.getSearch();

            Filter filter;

            // The presence filter matches any entry that has the username attribute. strip() also
            // removes Unicode whitespace that trim() leaves behind.
            filter = Filter.createPresenceFilter(searchConfig.getUsernameAttribute().trim().strip());

            if (!searchConfig.getFilter().isBlank()) {
                filter = Filter.and(filter, Filter.create(normalizeFilter(searchConfig.getFilter())));
            }

            final SearchRequest searchRequest = new SearchRequest(searchConfig.getBaseDn(), SearchScope.SUB, filter,
                searchConfig.getUsernameAttribute());
            // A paged-results page size of 1 asks the server for at most one entry, which is
            // enough to show that one exists.
            searchRequest.setControls(new SimplePagedResultsControl(1));

            return connection.search(searchRequest).getEntryCount() > 0;
        } catch (LDAPException e) {
            throw new LdapException(e);
        }
    }

    // checks the credentials are valid in the directory
    public boolean authenticate(String username, String password) throws LdapException {
        // The order of steps is: reject a missing password, find the user's DN with the search
        // credentials, then bind with that DN and password. Only a SUCCESS result code counts as
        // valid.
        try {
            if (connection == null) {
                throw new IllegalStateException();
            }

            // Prevents unauthenticated binds.
            if (password == null) {
                logger.debug(s(8));

                return false;
            }

            if (password.isEmpty()) {
                logger.debug(s(8));

                return false;
            }

            final SearchConfig searchConfig = config.getSearch();

            // An unknown or ambiguous username throws LdapException here instead of returning
            // false.
            final SearchResultEntry searchEntry = findEntry(username, searchConfig.getUsernameAttribute());
            final String dn = searchEntry.getDN();

            logger.debug(s(19), dn);

            // The connection remains bound as this user afterwards, until another bind replaces
            // it.
            final BindResult bindResult = connection.bind(dn, password);
            return bindResult.getResultCode().equals(ResultCode.SUCCESS);
        } catch (LDAPException e) {
            throw new LdapException(e);
        }
    }

    /**
     * Returns true without contacting the server when the bind method is anything other than
     * Credentials.
     */
    public boolean testBind() throws LdapException {
        try {
            if (connection == null) {
                throw new IllegalStateException();
            }

            final AuthenticationMethod bind = config.getSearch().getBind();

            final boolean authenticatedSearch = bind instanceof Credentials;
            if (!authenticatedSearch) {
                // Anonymous search.
                return true;
            }

            final Credentials credentials = (Credentials) bind;
            // The password is turned into text only for this call. Only a SUCCESS result code
            // gives true.
            return connection.bind(credentials.getDn(), credentials.getPassword().asText()).getResultCode()
                    .equals(ResultCode.SUCCESS);
        } catch (LDAPException e) {
            throw new LdapException(e);
        }
    }

    /**
     * Find the user with the specified username attribute.
     *
     * @param attributeValue The value of the username attribute to find
     * @param returnAttrs the attributes to include in the search results
     * @return The only user with matching username
     * @throws LdapException
     *             Thrown when no result or more than one result was found or
     *             communication issue with directory
     */
    private SearchResultEntry findEntry(String attributeValue, String... returnAttrs)
            throws LdapException {
        try {
            final SearchConfig searchConfig = config.getSearch();

            // This approach is used when separate bind DN credentials are given vs
            // normal/anonymous/simple.
            final AuthenticationMethod bind = searchConfig.getBind();
            final boolean authenticatedSearch = bind instanceof Credentials;
            // Binding again before each lookup matters because an earlier authenticate call may
            // have left the connection bound as a user.
            if (authenticatedSearch) {
                final Credentials credentials = (Credentials) bind;

                logger.debug(s(20), credentials.getDn());
                final BindResult bindResult = connection.bind(credentials.getDn(), credentials.getPassword().asText());
                if (!bindResult.getResultCode().equals(ResultCode.SUCCESS)) {
                    throw new LdapException(String.format(s(17), credentials.getDn()));
                }
            }

            // Always filter for username attribute equal to username given.
            Filter filter = Filter.createEqualityFilter(searchConfig.getUsernameAttribute().trim().strip(),
                    attributeValue);

            // Intersect filter with other filter.
            String filterString = searchConfig.getFilter();
            if (!filterString.isBlank()) {
                filterString = normalizeFilter(searchConfig.getFilter());

                logger.debug(s(6), filterString);

                // Example: username attribute uid, value alice and a configured filter give the
                // AND of (uid=alice) with that filter.
                filter = Filter.and(filter, Filter.create(filterString));
            }

            final SearchRequest searchRequest = new SearchRequest(searchConfig.getBaseDn(), SearchScope.SUB, filter,
                    returnAttrs);

            logger.debug(s(4), searchConfig.getBaseDn(), filter);
            final SearchResult searchResult = connection.search(searchRequest);
            logger.debug(s(22), searchResult.getSearchEntries().stream()
                    .map(Entry::toString)
                    .collect(Collectors.joining(s(25))));

            // Exactly one entry must match. A count of 0 reports "not found" and a count of 2 or
            // more reports ambiguity, and either throws instead of picking an entry.
            if (searchResult.getEntryCount() == 0) {
                throw new LdapException(String.format(s(5), filter));
            } else if (searchResult.getEntryCount() >= 2) {
                throw new LdapException(String.format(s(15), filter));
            }

            final SearchResultEntry entry = searchResult.getSearchEntries().get(0);
            logger.debug(s(9), entry.getDN());

            return entry;
        } catch (LDAPException e) {
            throw new LdapException(e);
        }
    }

    @Override
    public void close() {
        // The reference is not cleared, so after close the null checks in the other methods still
        // pass.
        if (connection == null) {
            return;
        }

        connection.close();
    }

    private static String normalizeFilter(String filterString) throws LDAPException {
        // Removes leading and trailing whitespace before the filter is parsed by Filter.create.
        String trimmedFilter = filterString.trim().strip();

        // Wrapped only when the filter neither starts nor ends with the delimiters.
        if (!trimmedFilter.startsWith("")) {
            if (!trimmedFilter.endsWith("")) {
                trimmedFilter = "" + trimmedFilter + "";
            }
        }

        return trimmedFilter;
    }

    /**
     * When trustSystemCaStore is set, the issuers accepted by the JVM's default X.509 trust
     * managers are gathered, the configured certificates are appended, and the combined list
     * becomes the key store that initialises a new factory. Example: 140 system issuers plus 2
     * configured certificates give a store of 142 entries. When the flag is off, only the
     * configured ones are trusted.
     */
    private static TrustManagerFactory createTrustManagerFactory(boolean trustSystemCaStore,
            List<Certificate> certificates) throws GeneralSecurityException, IOException {
        List<Certificate> trustKeyList = new ArrayList<>();

        if (trustSystemCaStore) {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // Passing a null KeyStore makes the factory load the JVM's default trust store.
            trustManagerFactory.init((KeyStore) null);

            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    final X509TrustManager x509TrustManager = (X509TrustManager) trustManager;

                    trustKeyList.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
                }
            }
        }

        // Duplicates are not removed. A certificate present in both sources is added twice.
        trustKeyList.addAll(certificates);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());

        trustManagerFactory.init(CertificateUtil.toKeyStore(trustKeyList));

        return trustManagerFactory;
    }

    /**
     * Table of log and error texts indexed by s(). It is filled once during class initialisation
     * and never changed.
     */
    private static final String[] messages;

    static {
        // Each block holds length-prefixed segments, each decoding to one message.
        String[] decoded = new String[26];
        int count = 0;
        String block = "";
        int blockLength = "".length();
        char segmentLength = '\u001a';
        int key = 84;
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            position++;
            decoded[count++] = decode(block.substring(position, position + segmentLength), key);
            // Each segment after the first is preceded by one character giving its length. The
            // loop reads segments until the end of the block, then switches once to the second
            // block with its own first length and key.
            if ((position += segmentLength) < blockLength) {
                segmentLength = block.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            block = "";
            blockLength = "".length();
            segmentLength = '\u0012';
            key = 97;
            position = -1;
        }
        messages = decoded;
    }

    /**
     * Changes the characters of a copy of the segment in place and returns them as a new string.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        int position = 0;
        // Each character is XORed with the block key and a mask that repeats every seven characters.
        do {
            int mask;
            // The mask depends only on the position modulo 7. Characters at positions 0 and 7
            // share mask 105, for example.
            switch (position % 7) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 1;
                    break;
                case 4:
                    mask = 79;
                    break;
                case 5:
                    mask = 56;
                    break;
                default:
                    mask = 54;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (key ^ mask));
            position++;
        } while (position < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * The index is not checked. A value outside 0 to 25 throws ArrayIndexOutOfBoundsException.
     */
    private static String s(int index) {
        return messages[index];
    }
}
