/*
 * Calls a remote HTTP API on behalf of one application, identified by an application id and API
 * key. The constructor checks its arguments, reuses or builds an HttpClient and sets up a lenient
 * JSON mapper. Each public method then takes a base request from httpRequestBuilder and a URI from
 * uriForPath, sends it synchronously, and turns the status code into a parsed object, raw bytes,
 * an empty Optional or a LoginTCApplicationClientException. One HttpClient is cached in static
 * fields under a lock and reused while new instances bring the same host, proxy and trust
 * settings. Header names, path templates, messages and the URI scheme come from a static string
 * table that the class initializer fills before any instance can exist.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.certificate.CertificateUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LoginTCApplicationClient {

    /**
     * Guards all the shared fields below as one unit, so the comparison with the cached settings
     * and the replacement of the cached client are atomic; without it two constructors could pair
     * one configuration with another's client.
     */
    private final static Lock SHARED_HTTP_CLIENT_LOCK;
    // Shared HttpClient state (for similarly-configured LoginTCApplicationClient instances).
    private static HttpClient sharedHttpClient;
    /**
     * With the next six fields, records the settings the cached client was built from. All start
     * null, and the boxed useSystemCertificates is never null, so the first constructor always
     * builds a client.
     */
    private static String sharedApiHost;
    private static String sharedProxyHost;
    private static Integer sharedProxyPort;
    private static String sharedProxyUsername;
    private static String sharedProxyPassword;
    private static Boolean sharedTrustUseSystemCertificates;
    /**
     * Compared with List.equals, so order matters: the same certificates in a different order
     * build a new client. Certificate.equals compares encoded forms.
     */
    private static List<Certificate> sharedTrustCertificates;

    /**
     * Holds 31 entries, and every index from 0 to 30 is used somewhere in this class; it is filled
     * once by the static initializer.
     */
    private static final String[] decodedStrings;
    private static final String USER_AGENT;
    /**
     * Applied to every request. When it expires, send throws HttpTimeoutException, an IOException,
     * which each public method wraps in LoginTCApplicationClientException.
     */
    private static final Duration timeoutDuration;

    /**
     * Either the cached client or one built by this constructor. It stays with this instance even
     * after a later constructor replaces the cache.
     */
    private final HttpClient httpClient;
    private final String applicationId;
    private final String apiHost;
    private final String apiKey;
    /**
     * Only its scheme and host are used afterwards; uriForPath swaps in each request path.
     */
    private final URI baseUri;
    private final ObjectMapper objectMapper;

    /**
     * A null proxy means a direct connection and a null trust means platform defaults. A null
     * apiHost, applicationId or apiKey throws NullPointerException before any shared state is
     * touched.
     */
    public LoginTCApplicationClient(String apiHost, String applicationId, String apiKey, HttpProxy proxy, HttpTrust trust) {
        this.apiHost = Objects.requireNonNull(apiHost);
        this.applicationId = Objects.requireNonNull(applicationId);
        this.apiKey = Objects.requireNonNull(apiKey);
        String proxyHost = null;
        Integer proxyPort = null;
        String proxyUsername = null;
        String proxyPassword = null;
        if (proxy != null) {
            proxyHost = proxy.getHost();
            proxyPort = proxy.getPort();
            proxyUsername = proxy.getUsername();
            // asText is only called when a password is present; a null password stays null and
            // later prevents the proxy authenticator from being set.
            proxyPassword = proxy.getPassword() == null ? null : proxy.getPassword().asText();
        }
        // These defaults equal a trust with system certificates and an empty list, so a null trust
        // and such a trust match the same cached client and both keep the default SSL context.
        boolean useSystemCertificates = true;
        List<Certificate> certificates = List.of();
        if (trust != null) {
            useSystemCertificates = trust.isUseSystemCertificates();
            certificates = trust.getCertificates();
        }

        try {
            // The four-argument URI constructor takes scheme, host, path and fragment; a malformed
            // host becomes an unchecked RuntimeException rather than the client's own exception.
            baseUri = new URI(decodedStrings[10], apiHost, "", null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        // Safely access (and set, if necessary) the shared HttpClient instance.
        SHARED_HTTP_CLIENT_LOCK.lock();
        try {
            // All seven values must match for reuse. For example, two instances with the same host
            // and no proxy share one client, while a different proxy port builds a new one.
            if (Objects.equals(LoginTCApplicationClient.sharedApiHost, apiHost) &&
                Objects.equals(sharedProxyHost, proxyHost) &&
                Objects.equals(sharedProxyPort, proxyPort) &&
                Objects.equals(sharedProxyUsername, proxyUsername) &&
                Objects.equals(sharedProxyPassword, proxyPassword) &&
                Objects.equals(sharedTrustUseSystemCertificates, useSystemCertificates) &&
                Objects.equals(sharedTrustCertificates, certificates)) {
                httpClient = sharedHttpClient;
            } else {
                // We either have no cached (shared) HttpClient or there was a
                // configuration change. Build an HttpClient now.
                HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();

                // Apply (optional) HTTP proxy configuration.
                if (proxyHost != null && proxyPort != null) {
                    // Set only when both host and port are present; a host without a port leaves
                    // the client connecting directly.
                    httpClientBuilder.proxy(
                        ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort))
                    );
                    if (proxyUsername != null && proxyPassword != null) {
                        // Set only when both credentials are present. The authenticator is built
                        // with this instance, and later instances that reuse the cached client
                        // keep that same authenticator.
                        httpClientBuilder.authenticator(new FinalProxyAuthenticator(this, proxyUsername, proxyPassword));
                    }
                }

                // Apply (optional) HTTPS trust configuration; the default SSL
                // context is kept when only the system certificates are trusted.
                if (trust != null && (!useSystemCertificates || !certificates.isEmpty())) {
                    // Any failure here aborts the constructor before the cache update below, so
                    // the shared fields keep their previous values, and the finally block still
                    // releases the lock.
                    try {
                        TrustManagerFactory trustManagerFactory = newTrustManagerFactory(useSystemCertificates, certificates);
                        // The protocol name is taken from the string table.
                        SSLContext sslContext = SSLContext.getInstance(decodedStrings[11]);
                        // Null key managers mean no client certificate is offered, and a null
                        // SecureRandom lets the platform choose one.
                        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                        httpClientBuilder.sslContext(sslContext);
                    } catch (GeneralSecurityException | IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                // The cache holds a single entry: instance A with no proxy builds, instance B with
                // a proxy replaces it, and instance C configured like A builds again instead of
                // reusing A's client.
                httpClient = httpClientBuilder.build();

                // Update the cached (shared) HttpClient for future instances.
                LoginTCApplicationClient.sharedHttpClient = httpClient;
                LoginTCApplicationClient.sharedApiHost = apiHost;
                LoginTCApplicationClient.sharedProxyHost = proxyHost;
                LoginTCApplicationClient.sharedProxyPort = proxyPort;
                LoginTCApplicationClient.sharedProxyUsername = proxyUsername;
                LoginTCApplicationClient.sharedProxyPassword = proxyPassword;
                LoginTCApplicationClient.sharedTrustUseSystemCertificates = useSystemCertificates;
                LoginTCApplicationClient.sharedTrustCertificates = certificates;
            }
        } finally {
            SHARED_HTTP_CLIENT_LOCK.unlock();
        }

        // Initialize the ObjectMapper that parses JSON responses; unknown or
        // incomplete content is tolerated.
        objectMapper = new ObjectMapper();
        // Enum constant names in responses are matched regardless of case.
        objectMapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
        objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_MISSING_EXTERNAL_TYPE_ID_PROPERTY, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, false);
        // Unknown response fields are skipped, and JSON nulls for primitive fields become their
        // defaults, such as 0 or false, instead of raising errors.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Succeeds only on 200. Other codes produce a message built from a table prefix and the code
     * without the body, unlike methods that use generateUnexpectedStatusMessage. Jackson parse
     * errors are IOExceptions and get wrapped, while InterruptedException passes through.
     */
    public Application getApplication() throws LoginTCApplicationClientException, InterruptedException {
        HttpRequest httpRequest = httpRequestBuilder()
            .GET()
            .uri(uriForPath(String.format(decodedStrings[8], applicationId)))
            .build();
        try {
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (httpResponse.statusCode() == 200) {
                return objectMapper.readValue(httpResponse.body(), Application.class);
            }
            throw new LoginTCApplicationClientException(decodedStrings[7] + httpResponse.statusCode());
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Adds one extra header pair from the table. Any status other than 200, including 404, throws,
     * whereas getApplicationTypeIcon treats 404 as absence.
     */
    public byte[] getApplicationDomainImage() throws LoginTCApplicationClientException, InterruptedException {
        HttpRequest httpRequest = httpRequestBuilder()
            .GET()
            .uri(uriForPath(String.format(decodedStrings[15], applicationId)))
            .header(decodedStrings[16], decodedStrings[13])
            .build();
        try {
            HttpResponse<byte[]> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
            if (httpResponse.statusCode() == 200) {
                return httpResponse.body();
            }
            throw new LoginTCApplicationClientException(decodedStrings[7] + httpResponse.statusCode());
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * 404 becomes Optional.empty(), meaning no icon; 200 wraps the bytes, and any other code
     * throws.
     */
    public Optional<byte[]> getApplicationTypeIcon() throws LoginTCApplicationClientException, InterruptedException {
        HttpRequest httpRequest = httpRequestBuilder()
            .GET()
            .uri(uriForPath(String.format(decodedStrings[6], applicationId)))
            .header(decodedStrings[16], decodedStrings[19])
            .build();
        try {
            HttpResponse<byte[]> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
            if (httpResponse.statusCode() == 200) {
                return Optional.of(httpResponse.body());
            }
            if (httpResponse.statusCode() == 404) {
                return Optional.empty();
            }
            throw new LoginTCApplicationClientException(decodedStrings[7] + httpResponse.statusCode());
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Serialization sits inside the try, so a request object Jackson cannot write is wrapped like
     * a transport error. Only 201 counts as success, and the error message carries the response
     * body.
     */
    public Session createSession(SessionRequest sessionRequest) throws LoginTCApplicationClientException, InterruptedException {
        try {
            HttpRequest httpRequest = httpRequestBuilder()
                .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(sessionRequest)))
                .uri(uriForPath(String.format(decodedStrings[29], applicationId)))
                .header(decodedStrings[22], decodedStrings[5])
                .header(decodedStrings[16], decodedStrings[5])
                .build();
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (httpResponse.statusCode() == 201) {
                return objectMapper.readValue(httpResponse.body(), Session.class);
            }
            throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Follows the same flow as createSession with its own path template; success is again 201 and
     * the result is also a Session.
     */
    public Session createSessionPhoneCall(PhoneCallRequest phoneCallRequest) throws LoginTCApplicationClientException, InterruptedException {
        try {
            HttpRequest httpRequest = httpRequestBuilder()
                .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(phoneCallRequest)))
                .uri(uriForPath(String.format(decodedStrings[3], applicationId)))
                .header(decodedStrings[22], decodedStrings[5])
                .header(decodedStrings[16], decodedStrings[5])
                .build();
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (httpResponse.statusCode() == 201) {
                return objectMapper.readValue(httpResponse.body(), Session.class);
            }
            throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * The session id is formatted into the path, and 200 is the only success.
     */
    public Session getSession(String sessionId) throws LoginTCApplicationClientException, InterruptedException {
        try {
            HttpRequest httpRequest = httpRequestBuilder()
                .GET()
                .uri(uriForPath(String.format(decodedStrings[12], applicationId, sessionId)))
                .header(decodedStrings[16], decodedStrings[5])
                .build();
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (httpResponse.statusCode() == 200) {
                return objectMapper.readValue(httpResponse.body(), Session.class);
            }
            throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Returns nothing and ignores the response body; only 200 is success, so a 201 or 204 would
     * throw. The path template gets a fixed second argument from slot 24, the same one used by
     * createGridChallenge.
     */
    public void createDeliverableOtpSms(ChallengeRequest challengeRequest) throws LoginTCApplicationClientException, InterruptedException {
        try {
            HttpRequest httpRequest = httpRequestBuilder()
                .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(challengeRequest)))
                .uri(uriForPath(String.format(decodedStrings[21], applicationId, decodedStrings[24])))
                .header(decodedStrings[22], decodedStrings[5])
                .header(decodedStrings[16], decodedStrings[5])
                .build();
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (httpResponse.statusCode() != 200) {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Follows the SMS variant's flow, but its two headers come from different table slots; only
     * 200 is success.
     */
    public void createDeliverableOtpEmail(OtpRequest otpRequest) throws LoginTCApplicationClientException, InterruptedException {
        try {
            HttpRequest httpRequest = httpRequestBuilder()
                .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(otpRequest)))
                .uri(uriForPath(String.format(decodedStrings[27], applicationId, decodedStrings[25])))
                .header(decodedStrings[26], decodedStrings[0])
                .header(decodedStrings[14], decodedStrings[5])
                .build();
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (httpResponse.statusCode() != 200) {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Success is 201, and the body is parsed into GridChallenge.
     */
    public GridChallenge createGridChallenge(GridChallengeRequest gridChallengeRequest) throws LoginTCApplicationClientException, InterruptedException {
        try {
            HttpRequest httpRequest = httpRequestBuilder()
                .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(gridChallengeRequest)))
                .uri(uriForPath(String.format(decodedStrings[1], applicationId, decodedStrings[24])))
                .header(decodedStrings[22], decodedStrings[5])
                .header(decodedStrings[16], decodedStrings[5])
                .build();
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (httpResponse.statusCode() == 201) {
                return objectMapper.readValue(httpResponse.body(), GridChallenge.class);
            }
            throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * The username goes into the path through uriForPath. The URI constructor percent-encodes
     * characters such as spaces, but keeps a '/' as is, so a slash still splits the path.
     */
    public PolicySettings getUserPolicySettings(String username) throws LoginTCApplicationClientException, InterruptedException {
        try {
            HttpRequest httpRequest = httpRequestBuilder()
                .GET()
                .uri(uriForPath(String.format(decodedStrings[17], applicationId, username)))
                .header(decodedStrings[16], decodedStrings[5])
                .build();
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (httpResponse.statusCode() == 200) {
                return objectMapper.readValue(httpResponse.body(), PolicySettings.class);
            }
            throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Success is 201, and the body is parsed into Transaction.
     */
    public Transaction createTransaction(TransactionRequest transactionRequest) throws LoginTCApplicationClientException, InterruptedException {
        try {
            HttpRequest httpRequest = httpRequestBuilder()
                .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(transactionRequest)))
                .uri(uriForPath(String.format(decodedStrings[9], applicationId)))
                .header(decodedStrings[22], decodedStrings[5])
                .header(decodedStrings[16], decodedStrings[5])
                .build();
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (httpResponse.statusCode() == 201) {
                return objectMapper.readValue(httpResponse.body(), Transaction.class);
            }
            throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Sends the request body as a POST to a path holding the transaction id; only 200 is success.
     */
    public DeleteTransactionResponse deleteTransaction(DeleteTransactionRequest deleteTransactionRequest, String transactionId) throws LoginTCApplicationClientException, InterruptedException {
        try {
            HttpRequest httpRequest = httpRequestBuilder()
                .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(deleteTransactionRequest)))
                .uri(uriForPath(String.format(decodedStrings[18], applicationId, transactionId)))
                .header(decodedStrings[22], decodedStrings[5])
                .header(decodedStrings[16], decodedStrings[5])
                .build();
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (httpResponse.statusCode() == 200) {
                return objectMapper.readValue(httpResponse.body(), DeleteTransactionResponse.class);
            }
            throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
        } catch (IOException e) {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Gives every request the same user-agent header, an authorization-style header formatted from
     * apiKey, and the three-second timeout; callers add the method, URI and extra headers.
     */
    private HttpRequest.Builder httpRequestBuilder() {
        return HttpRequest.newBuilder()
            .header(decodedStrings[4], USER_AGENT)
            .header(decodedStrings[28], String.format(decodedStrings[30], apiKey))
            .timeout(timeoutDuration);
    }

    private URI uriForPath(String path) {
        try {
            // Rebuilds the URI each time from the cached scheme and host plus the new path, and
            // the constructor quotes illegal path characters. Failures become unchecked
            // RuntimeExceptions.
            return new URI(baseUri.getScheme(), baseUri.getHost(), path, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For a 503 with an empty or null body, the message is a table prefix plus "503". With a body
     * "x", a separator and "x" are appended as well.
     */
    private static String generateUnexpectedStatusMessage(HttpResponse<String> httpResponse) {
        String message = decodedStrings[23] + httpResponse.statusCode();
        if (httpResponse.body() != null && !httpResponse.body().isEmpty()) {
            message += decodedStrings[20] + httpResponse.body();
        }
        return message;
    }

    /**
     * When useSystemCertificates is false, only the supplied certificates are trusted; otherwise
     * the platform's trust anchors come first and the supplied ones follow.
     */
    private static TrustManagerFactory newTrustManagerFactory(boolean useSystemCertificates, List<Certificate> certificates) throws GeneralSecurityException, IOException {
        List<Certificate> allCertificates = new ArrayList<>();
        if (useSystemCertificates) {
            // Collect the issuers accepted by the platform's default trust managers.
            TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            defaultTrustManagerFactory.init((KeyStore) null);
            for (TrustManager trustManager : defaultTrustManagerFactory.getTrustManagers()) {
                // Only X509 trust managers can report accepted issuers, so any other kind is
                // skipped.
                if (!(trustManager instanceof X509TrustManager)) {
                    continue;
                }
                X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                allCertificates.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
            }
        }
        allCertificates.addAll(certificates);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The combined list becomes a key store, and a fresh factory of the default algorithm is
        // initialised from it.
        trustManagerFactory.init(CertificateUtil.toKeyStore(allCertificates));
        return trustManagerFactory;
    }

    /**
     * Replaces the static array reference; the static initializer calls this with a new
     * four-element array before filling the string table.
     */
    public static void setDecodeState(int[] decodeState) {
        LoginTCApplicationClient.decodeState = decodeState;
    }

    private static int[] decodeState;

    /**
     * Returns the stored array itself, so changes a caller makes are seen by every other holder.
     */
    public static int[] getDecodeState() {
        return decodeState;
    }

    static {
        // Sized for every slot across both blocks.
        String array3[] = new String[31];
        int state3[] = new int[4];
        int array3Index = 0;
        // Decode the string table: two blocks of length-prefixed chunks,
        // the first XOR-ed with 5, the second with 122.
        String temp3 = "";
        int length3 = temp3.length();
        int from3 = -1;
        char padChar3 = 31;
        int blockKey3 = 5;
        boolean secondBlock3 = false;
        setDecodeState(state3);
        while (true)
        {
            // The pre-increment runs before the end index is computed, so each chunk starts just
            // after the previous length character and spans padChar3 characters.
            String word3 = temp3.substring(++from3, from3 + padChar3);
            char[] keyChars3 = word3.toCharArray();
            int length4 = keyChars3.length;
            int index3 = 0;
            do
            {
                // Each character is XOR-ed with the block key combined with a value that repeats
                // every seven positions, chosen by index % 7.
                keyChars3[index3] ^= blockKey3 ^ (
                                       (index3 % 7 == 0) ? 58
                                       : (index3 % 7 == 1) ? 79
                                       : (index3 % 7 == 2) ? 65
                                       : (index3 % 7 == 3) ? 4
                                       : (index3 % 7 == 4) ? 126
                                       : (index3 % 7 == 5) ? 72
                                       : 65
                                   );
                index3++;
            }
            while (index3 < length4);
            // Interning makes each table entry the canonical instance of its text.
            String d3 = new String(keyChars3).intern();
            array3[array3Index] = d3;
            array3Index++;
            // Moves past the chunk; the character found there, if any, gives the next chunk's
            // length.
            from3 += padChar3;
            if (from3 < length3)
            {
                padChar3 = temp3.charAt(from3);
            }
            else if (!secondBlock3)
            {
                // Switches to the second block with its own first length and key, while
                // array3Index keeps counting so its entries follow those of the first block.
                temp3 = "";
                length3 = temp3.length();
                padChar3 = 29;
                from3 = -1;
                blockKey3 = 122;
                secondBlock3 = true;
            }
            else
            {
                break;
            }
        }
        // Assigned before USER_AGENT, because that format string comes from slot 2.
        decodedStrings = array3;
        SHARED_HTTP_CLIENT_LOCK = new ReentrantLock();
        // The implementation version is read from the package's manifest and may be null when the
        // manifest lacks it.
        USER_AGENT = String.format(
                         decodedStrings[2],
                         LoginTCApplicationClient.class.getPackage().getImplementationVersion()
                     );
        timeoutDuration = Duration.ofSeconds(3);
    }
}
