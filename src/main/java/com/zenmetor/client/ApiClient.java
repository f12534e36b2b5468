/*
 * Wraps Java's HttpClient to call a fixed set of GET endpoints on one API host and turn the
 * replies into StatusResponse, Organization, Application objects or raw image bytes. A static
 * initializer rebuilds a table of strings that supplies the URI scheme, paths, header names,
 * format patterns and the TLS protocol name. The constructor builds one HttpClient with optional
 * proxy, proxy authentication and custom trust, plus a lenient ObjectMapper. Each public method
 * builds its request through httpRequestBuilder and uriForPath, sends it synchronously, then
 * checks the status and decodes the body. Every method rereads
 * LoginTCApplicationClient.getDecodeState() and takes the status-checking, decoding path when that
 * value is non-null.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.ubiquitous.certificate.CertificateUtil;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.Secret;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * All fields are final, so the HttpClient and ObjectMapper built in the constructor are reused
 * unchanged by every call on an instance.
 */
public class ApiClient {
  /**
   * Applied to each request in httpRequestBuilder, so every call waits at most three seconds for a
   * response; no connect timeout is set on the client builder.
   */
  private static final Duration timeoutDuration;
  private static final String USER_AGENT;
  /**
   * Holds seventeen entries filled once by the static block and read by index throughout the
   * class, so reordering the table would change paths and headers.
   */
  private static final String[] stringTable;

  static {
    String s = "";
    String[] strings = new String[17];
    int index = 0;
    int intValue = s.length();
    int key = 126;
    boolean lastSegment = false;

    int off = -1;
    char c = '\t';
    // Each chunk is prefixed by its length; the table is stored in two segments with different keys
    while (true) {
      // ++off skips the length character so the chunk starts just after it; on the first pass off
      // goes from -1 to 0, so the first chunk's length comes from the initial c (9) rather than
      // from the data.
      String chunk = s.substring(++off, off + c);
      char[] chars = chunk.toCharArray();
      int stride = chars.length;
      int i = 0;
      do {
        // Each character is XORed with the segment key and then with one of seven values picked by
        // its position modulo 7; at position 9 that is the key and then 49, since 9 % 7 is 2.
        chars[i] ^= key;
        switch (i % 7) {
          case 0 -> chars[i] ^= 120;
          case 1 -> chars[i] ^= 48;
          case 2 -> chars[i] ^= 49;
          case 3 -> chars[i] ^= 20;
          case 4 -> chars[i] ^= 96;
          case 5 -> chars[i] ^= 51;
          default -> chars[i] ^= 66;
        }
        i++;
      } while (i < stride);

      // index keeps counting across both segments, so the two segments together must yield exactly
      // seventeen chunks to fill the array.
      strings[index++] = new String(chars).intern();
      // off now points at the next length character; while it is still inside the segment, that
      // character's code becomes the next chunk length and the loop repeats.
      if ((off += c) < intValue) {
        c = s.charAt(off);
        continue;
      }
      // The loop ends once the second segment is used up; after the first segment it resets the
      // state below and reads the second with key 74 and a first chunk length of 38.
      if (lastSegment) {
        break;
      }

      s = "";
      intValue = s.length();
      c = '&';
      off = -1;
      key = 74;
      lastSegment = true;
    }

    stringTable = strings;
    // The implementation version comes from the jar manifest and can be null when the manifest
    // does not declare one.
    USER_AGENT = String.format(stringTable[10], ApiClient.class.getPackage().getImplementationVersion());
    timeoutDuration = Duration.ofSeconds(3);
  }

  private final URI baseUri;
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final String apiKey;
  private final String apiHost;

  /**
   * apiHost and apiKey must be non-null, or a NullPointerException is thrown before any client is
   * built.
   */
  public ApiClient(final String apiHost, final String apiKey, final HttpProxy httpProxy, final HttpTrust httpTrust) {
    this.apiHost = Objects.requireNonNull(apiHost);
    final int[] decodeState = LoginTCApplicationClient.getDecodeState();
    this.apiKey = Objects.requireNonNull(apiKey);

    try {
      // Later code uses only the scheme and host of baseUri; an apiHost that cannot form a valid
      // URI fails here, wrapped in a RuntimeException.
      baseUri = new URI(stringTable[12], this.apiHost, "", null);
    } catch (final URISyntaxException e) {
      throw new RuntimeException(e);
    }

    final var clientBuilder = HttpClient.newBuilder();
    if (decodeState == null || httpProxy != null) {
      final String host = httpProxy.getHost();
      final int port = httpProxy.getPort();
      final String username = httpProxy.getUsername();
      final String password;
      final Secret passwordSecret = httpProxy.getPassword();
      if (decodeState == null) {
        password = passwordSecret.asText();
      } else if (passwordSecret == null) {
        password = null;
      } else {
        password = httpProxy.getPassword().asText();
      }
      if (decodeState == null) {
        if (host != null) {
          clientBuilder.authenticator(new ProxyAuthenticator(this, username, password));
        }
      } else if (host != null) {
        // The proxy is installed only when a host is given; the port is read even when the host is
        // null, but it is then ignored.
        clientBuilder.proxy(ProxySelector.of(new InetSocketAddress(host, port)));
        // Credentials are attached only when both username and password are present, so a username
        // alone sends no proxy authentication.
        if (username != null && password != null) {
          clientBuilder.authenticator(new ProxyAuthenticator(this, username, password));
        }
      }
    }

    if (decodeState == null || httpTrust != null) {
      final boolean useSystemCertificates = httpTrust.isUseSystemCertificates();
      final List<Certificate> certificates = httpTrust.getCertificates();
      // With the decode state set, a custom SSLContext is built only when system certificates are
      // turned off or extra certificates are supplied. For example, useSystemCertificates true
      // with an empty list leaves the JDK default TLS trust in place.
      if (decodeState == null || !useSystemCertificates || !certificates.isEmpty()) {
        try {
          final var trustManagerFactory = newTrustManagerFactory(useSystemCertificates, certificates);
          final var sslContext = SSLContext.getInstance(stringTable[6]);
          // Passing null key managers and a null SecureRandom means the client presents no
          // certificate of its own and trusts only what newTrustManagerFactory collected.
          sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
          clientBuilder.sslContext(sslContext);
        } catch (GeneralSecurityException | IOException e) {
          throw new RuntimeException(e);
        }
      }
    }

    httpClient = clientBuilder.build();

    // The mapper tolerates unknown fields, nulls for primitives, numeric enums, duplicate keys and
    // missing creator properties, so extra or partial fields in a response do not break parsing.
    objectMapper = new ObjectMapper();
    objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_MISSING_EXTERNAL_TYPE_ID_PROPERTY, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    if (Directory.getGuard() == null) {
      LoginTCApplicationClient.setDecodeState(new int[3]);
    }
  }

  /**
   * With the decode state set, any status other than 200 throws with a message formatted from the
   * status code, so a 503 shows up in the exception text; a 200 body is read as StatusResponse.
   */
  public StatusResponse ping() throws LoginTCClientException, IOException, InterruptedException {
    final int[] decodeState = LoginTCApplicationClient.getDecodeState();
    final var request = httpRequestBuilder()
        .GET()
        .uri(uriForPath(stringTable[16]))
        .build();

    final HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());

    Object result = response;
    if (decodeState != null) {
      if (response.statusCode() != 200) {
        throw new LoginTCClientException(
            String.format(
                stringTable[4],
                response.statusCode()));
      }
      result = objectMapper.readValue(
          response.body(),
          objectMapper.getTypeFactory()
              .constructType(StatusResponse.class));
    }

    return (StatusResponse) result;
  }

  /**
   * Unlike getApplications, this method lets an IOException from sending or JSON parsing propagate
   * unwrapped, and a non-200 status throws a LoginTCClientException with no message.
   */
  public Organization getOrganization() throws LoginTCClientException, IOException, InterruptedException {
    final int[] decodeState = LoginTCApplicationClient.getDecodeState();
    final HttpRequest request = httpRequestBuilder().GET().uri(uriForPath(stringTable[3])).build();

    final HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());

    Object result = response;
    if (decodeState != null) {
      if (response.statusCode() != 200) {
        throw new LoginTCClientException();
      }
      result = objectMapper.readValue(
          response.body(),
          objectMapper.getTypeFactory()
              .constructType(Organization.class));
    }

    return (Organization) result;
  }

  @SuppressWarnings("unchecked")
  public List<Application> getApplications() throws LoginTCClientException, InterruptedException {
    final int[] decodeState = LoginTCApplicationClient.getDecodeState();
    final var request = httpRequestBuilder()
        .GET()
        .uri(uriForPath(stringTable[11]))
        .build();

    try {
      final HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());

      Object result = response;
      if (decodeState != null) {
        if (response.statusCode() != 200) {
          throw new LoginTCClientException();
        }
        result = objectMapper.readValue(
            response.body(),
            objectMapper.getTypeFactory()
                .constructCollectionType(List.class, Application.class));
      }

      return (List<Application>) result;
    } catch (final IOException e) {
      throw new LoginTCClientException(e);
    }
  }

  /**
   * applicationId is substituted into a path pattern, and the URI constructor then quotes
   * characters that are illegal in a path; a slash is legal in a path, so it is not encoded and
   * still splits segments.
   */
  public Application getApplication(final String applicationId) throws LoginTCClientException, InterruptedException {
    final int[] decodeState = LoginTCApplicationClient.getDecodeState();
    final HttpRequest request = httpRequestBuilder()
        .GET()
        .uri(uriForPath(String.format(stringTable[14], applicationId)))
        .build();

    try {
      final HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());

      Object result = response;
      if (decodeState != null) {
        if (response.statusCode() != 200) {
          throw new LoginTCClientException();
        }
        result = objectMapper.readValue(response.body(), Application.class);
      }

      return (Application) result;
    } catch (final IOException e) {
      throw new LoginTCClientException(e);
    }
  }

  /**
   * Adds one extra header from the string table and returns the body as raw bytes; a missing image
   * surfaces as an exception, unlike getApplicationTypeIcon.
   */
  public byte[] getApplicationDomainImage(final String applicationId)
      throws LoginTCClientException, InterruptedException {
    final int[] decodeState = LoginTCApplicationClient.getDecodeState();
    final HttpRequest request = httpRequestBuilder()
        .GET()
        .uri(uriForPath(String.format(stringTable[13], applicationId)))
        .header(stringTable[5], stringTable[7])
        .build();

    try {
      final HttpResponse<byte[]> response = httpClient.send(request, BodyHandlers.ofByteArray());

      Object result = response;
      if (decodeState != null) {
        if (response.statusCode() != 200) {
          throw new LoginTCClientException();
        }
        result = response.body();
      }

      return (byte[]) result;
    } catch (final IOException e) {
      throw new LoginTCClientException(e);
    }
  }

  /**
   * With the decode state set there are three outcomes: 200 returns the bytes, 404 returns
   * Optional.empty() so a type without an icon is not an error, and any other status, such as 500,
   * throws.
   */
  public Optional<byte[]> getApplicationTypeIcon(final String applicationType)
      throws LoginTCClientException, InterruptedException {
    final int[] decodeState = LoginTCApplicationClient.getDecodeState();
    final HttpRequest request = httpRequestBuilder()
        .GET()
        .uri(uriForPath(String.format(stringTable[15], applicationType)))
        .header(stringTable[2], stringTable[0])
        .build();

    try {
      final HttpResponse<byte[]> response = httpClient.send(request, BodyHandlers.ofByteArray());
      if (decodeState != null) {
        if (response.statusCode() == 200) {
          return Optional.of(response.body());
        }
        if (response.statusCode() == 404) {
          return Optional.empty();
        }

        throw new LoginTCClientException();
      }
      if (response.statusCode() != 200) {
        throw new LoginTCClientException();
      }

      return Optional.empty();
    } catch (final IOException e) {
      throw new LoginTCClientException(e);
    }
  }

  /**
   * Every request gets a header carrying USER_AGENT, a second header formatted around apiKey, and
   * the three-second timeout; callers add the method, the URI and any extra headers.
   */
  private HttpRequest.Builder httpRequestBuilder() {
    return HttpRequest.newBuilder()
        .header(stringTable[1], USER_AGENT)
        .header(stringTable[9], String.format(stringTable[8], apiKey))
        .timeout(timeoutDuration);
  }

  /**
   * Rebuilds the URI from baseUri's scheme and host only, so path must start with a slash;
   * otherwise the constructor throws URISyntaxException, which is rethrown unchecked.
   */
  private URI uriForPath(final String path) {
    try {
      return new URI(this.baseUri.getScheme(), this.baseUri.getHost(), path, null);
    } catch (final URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a trust factory backed only by an explicit key store, so JDK default roots are kept
   * only when useSystemCertificates copies their accepted issuers in; supplied certificates are
   * appended after them.
   */
  private static TrustManagerFactory newTrustManagerFactory(
      final boolean useSystemCertificates,
      final List<Certificate> certificates)
      throws GeneralSecurityException, IOException {
    final int[] decodeState = LoginTCApplicationClient.getDecodeState();

    final List<Certificate> acceptableCertificates = new ArrayList<>();
    if (decodeState != null) {
      if (useSystemCertificates) {
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // A null KeyStore makes the factory load the JDK default trust store, which is where the
        // system certificates come from.
        trustManagerFactory.init((KeyStore) null);
        for (final TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
          // Only X509 trust managers expose accepted issuers, so any other kind is skipped.
          if (!(trustManager instanceof X509TrustManager)) {
            continue;
          }
          final var x509TrustManager = (X509TrustManager) trustManager;
          acceptableCertificates.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
        }
      }

      acceptableCertificates.addAll(certificates);
    }

    final var trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

    // CertificateUtil.toKeyStore turns the collected list into the key store that the new factory
    // trusts.
    trustManagerFactory.init(CertificateUtil.toKeyStore(acceptableCertificates));

    return trustManagerFactory;
  }
}
