/*
 * Checks that candidate certificate settings let the API client reach the service. isValid turns
 * the settings into a trust configuration, builds a fresh client through the injected factory with
 * the stored API host, key and proxy, and pings it. A successful ping makes the settings valid. An
 * I/O, interrupt or client failure replaces the default violation with one that carries the
 * root-cause text and is attached to a single property node. The null-settings shortcut depends on
 * whether ValidatorRunner currently holds a configurations array.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.ApiClient;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.config.dto.validation.CertificateSettingsValid;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;
import com.zenmetor.ubiquitous.settings.CertificateSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class HttpsTrustValidator implements ConstraintValidator<CertificateSettingsValid, CertificateSettings> {
    private final ClientFactory loginTCService;
    private final LogintcConfiguration loginTCConfiguration;
    /**
     * Not null-checked; it is passed unchanged to every client this validator creates.
     */
    private final HttpProxy httpProxyConfiguration;

    public HttpsTrustValidator(ClientFactory loginTCService,
            LogintcConfiguration loginTCConfig,
            HttpProxy httpProxyConfiguration) {
        // The factory and the configuration are required at construction, while the proxy may be
        // absent.
        this.loginTCService = Objects.requireNonNull(loginTCService);
        this.loginTCConfiguration = Objects.requireNonNull(loginTCConfig);
        this.httpProxyConfiguration = httpProxyConfiguration;
    }

    @Override
    public boolean isValid(CertificateSettings settings, ConstraintValidatorContext context) {
        final Directory[] config = ValidatorRunner.getConfigurations();
        // Null settings count as valid only while ValidatorRunner.getConfigurations() returns an
        // array; otherwise the next line goes on to call toConfiguration().
        if (config != null && settings == null) {
            return true;
        }
        final HttpTrust httpTrustConfiguration = settings.toConfiguration();

        // A new client is built on each call, so every validation probes the candidate trust
        // settings together with the stored host, key and proxy.
        final ApiClient client = loginTCService.create(
                loginTCConfiguration.getApiHost(),
                loginTCConfiguration.getApiKey().asText(),
                httpProxyConfiguration,
                httpTrustConfiguration);

        // Only the three listed exception types become violations; any other runtime exception
        // propagates out of isValid.
        try {
            client.ping();
            return true;
        } catch (IOException | InterruptedException | LoginTCClientException e) {
            // Disabling the default violation means the annotation's own message is not reported.
            // The root-cause message from ExceptionUtils has the form "ClassName: message" of the
            // innermost cause.
            context.disableDefaultConstraintViolation();
            final String causeMsg = ExceptionUtils.getRootCauseMessage(e);
            context
                .buildConstraintViolationWithTemplate(String.format(messages[0], causeMsg))
                .addPropertyNode(messages[1])
                .addConstraintViolation();
            return false;
        }
    }

    /**
     * messages[0] is the template that receives the root-cause text through String.format, and
     * messages[1] is the property node the violation is attached to.
     */
    private static final String[] messages;
    static {
        // The strings are stored as length-prefixed chunks, each one XOR-encoded
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int end = encoded.length();
        int chunkLength = 'D';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int m = pos % 7;
                chars[pos] = (char) (chars[pos] ^ (101 ^ (m == 0 ? 24 : m == 1 ? 72 : m == 2 ? 56 : m == 3 ? 67 : m == 4 ? 66 : m == 5 ? 91 : 41)));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= end) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }
        messages = decoded;
    }
}
