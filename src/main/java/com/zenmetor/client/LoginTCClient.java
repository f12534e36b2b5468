package com.zenmetor.client;

import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.certificate.UuidGenerator;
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
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LoginTCClient {
    public static final String LOGINTC_WEBSITE_HOST;

    private static final String USER_AGENT;
    private static final Duration timeoutDuration = Duration.ofSeconds(3);

    private final String apiHost;
    private final URI baseUri;
    private final HttpClient httpClient;
    private static final String[] strings;

    static {
        // Decodes the encoded string table: two blocks of length-prefixed parts, each with its own key.
        String[] strParts = new String[15];
        int strInd = 0;
        String str = "";
        int strLen = "".length();
        char strPartLen = '\u001e';
        int strCurrInd = -1;
        int key = 107;
        boolean lastBlock = false;
        for (;;) {
            strCurrInd++;
            char[] chars = str.substring(strCurrInd, strCurrInd + strPartLen).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 97;
                        break;
                    case 4:
                        mask = 101;
                        break;
                    case 5:
                        mask = 81;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            strParts[strInd++] = new String(chars).intern();
            if ((strCurrInd += strPartLen) < strLen) {
                strPartLen = str.charAt(strCurrInd);
            } else if (!lastBlock) {
                str = "";
                strLen = "".length();
                strPartLen = '\u0002';
                strCurrInd = -1;
                key = 22;
                lastBlock = true;
            } else {
                break;
            }
        }
        strings = strParts;

        LOGINTC_WEBSITE_HOST = strings[2];
        USER_AGENT = String.format(strings[4], LoginTCClient.class.getPackage().getImplementationVersion());
    }

    public LoginTCClient(String apiHost, HttpProxy proxy, HttpTrust trust) {
        this.apiHost = Objects.requireNonNull(apiHost);
        try {
            this.baseUri = new URI(LoginTCClient.strings[10], this.apiHost, "", null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();
        if (proxy != null) {
            String proxyHost = proxy.getHost();
            int proxyPort = proxy.getPort();
            // Set hard-coded proxy settings where applicable.
            if (proxyHost != null) {
                httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
                }

            String proxyUsername = proxy.getUsername();
            String proxyPassword = proxy.getPassword() == null ? null : proxy.getPassword().asText();
            // Set proxy credentials where applicable.
            if (proxyHost != null && proxyUsername != null && proxyPassword != null)
                httpClientBuilder.authenticator(new ProxyCredentialsAuthenticator(this, proxyUsername, proxyPassword));
        }

        if (trust != null) {
            // Configure SSL context with provided and optionally system default root certs.
            boolean useSystemCertificates = trust.isUseSystemCertificates();
            List<Certificate> certificates = trust.getCertificates();
            try {
                // System defaults alone need no custom context.
                if (!useSystemCertificates || !certificates.isEmpty()) {
                    TrustManagerFactory trustManagerFactory = newTrustManagerFactory(useSystemCertificates, certificates);
                    SSLContext sslContext = SSLContext.getInstance(LoginTCClient.strings[1]);
                    sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                    httpClientBuilder.sslContext(sslContext);
                }
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException(e);
            }
        }

        httpClient = httpClientBuilder.build();
    }

    private HttpRequest.Builder httpRequestBuilder() {
        return HttpRequest.newBuilder()
                .header(LoginTCClient.strings[14], USER_AGENT)
                .timeout(timeoutDuration);
    }

    private URI uriForPath(String path) {
        try {
            return new URI(baseUri.getScheme(), baseUri.getHost(), path, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public String getLatestVersion() throws LoginTCClientException, IOException, InterruptedException {
        HttpRequest request = httpRequestBuilder()
                .GET()
                .uri(uriForPath(LoginTCClient.strings[5]))
                .build();

        HttpResponse<String> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200)
            throw new LoginTCClientException(String.format(LoginTCClient.strings[11], response.statusCode()));

        return response.body().strip();
    }

    public void postSupportRequest(Map<String, String> fields, ByteSink entropy)
            throws LoginTCClientException, IOException, InterruptedException {
        String uuid = new UuidGenerator(entropy).nextUuid();
        String form = makeMultipartFormData(fields, uuid);
        HttpRequest request = httpRequestBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .header(LoginTCClient.strings[3], String.format(LoginTCClient.strings[8], uuid))
                .uri(uriForPath(LoginTCClient.strings[6]))
                .build();

        HttpResponse<String> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200)
            throw new LoginTCClientException(String.format(LoginTCClient.strings[0], response.statusCode()));
    }

    private String makeMultipartFormData(Map<String, String> fields, String boundary) {
        StringBuilder stringBuilder = new StringBuilder();
        fields.forEach((name, value) -> {
            stringBuilder
                    .append(LoginTCClient.strings[13])
                    .append(boundary)
                    .append("\n");
            stringBuilder
                    .append(String.format(LoginTCClient.strings[12], name))
                    .append("\n");
            stringBuilder
                    .append(LoginTCClient.strings[9])
                    .append("\n");
            stringBuilder
                    .append("\n");
            stringBuilder
                    .append(value)
                    .append("\n");
        });
        stringBuilder
                .append(LoginTCClient.strings[7])
                .append(boundary)
                .append(LoginTCClient.strings[13]);
        return stringBuilder.toString();
    }

    private static TrustManagerFactory newTrustManagerFactory(boolean useSystemCertificates,
            List<java.security.cert.Certificate> certificates)
            throws GeneralSecurityException, IOException {
        List<java.security.cert.Certificate> combinedCertificates = new ArrayList<>();
        if (useSystemCertificates) {
            TrustManagerFactory trustFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init((KeyStore)null);
            for (TrustManager trustManager : trustFactory.getTrustManagers())
                if (trustManager instanceof X509TrustManager)
                    combinedCertificates.addAll(
                            Arrays.asList(((X509TrustManager)trustManager).getAcceptedIssuers()));
        }
        combinedCertificates.addAll(certificates);
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(CertificateUtil.toKeyStore(combinedCertificates));
        return trustManagerFactory;
    }

}
