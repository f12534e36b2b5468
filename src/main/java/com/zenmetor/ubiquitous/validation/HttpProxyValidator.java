package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.ApiClient;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.config.dto.validation.ProxyValid;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;
import com.zenmetor.ubiquitous.settings.ProxySettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class HttpProxyValidator implements ConstraintValidator<ProxyValid, ProxySettings> {
    private final ClientFactory loginTCService;
    private final LogintcConfiguration loginTCConfiguration;
    private final HttpTrust httpsTrustConfiguration;
    private final HttpProxy existingHttpProxyConfiguration;

    public HttpProxyValidator(ClientFactory loginTCService,
            LogintcConfiguration loginTCConfig,
            HttpTrust httpsTrustConfiguration) {
        this.loginTCService = Objects.requireNonNull(loginTCService);
        this.loginTCConfiguration = Objects.requireNonNull(loginTCConfig);
        this.httpsTrustConfiguration = httpsTrustConfiguration;
        this.existingHttpProxyConfiguration = null;
    }

    public HttpProxyValidator(ClientFactory loginTCService,
            LogintcConfiguration loginTCConfig,
            HttpTrust httpsTrustConfiguration,
            HttpProxy existingHttpProxyConfiguration) {
        this.loginTCService = Objects.requireNonNull(loginTCService);
        this.loginTCConfiguration = Objects.requireNonNull(loginTCConfig);
        this.httpsTrustConfiguration = httpsTrustConfiguration;
        this.existingHttpProxyConfiguration = existingHttpProxyConfiguration;
    }

    @Override
    public boolean isValid(ProxySettings settings, ConstraintValidatorContext context) {
        final Directory[] config = ValidatorRunner.getConfigurations();
        if (settings == null) return true;
        final HttpProxy httpProxyConfiguration;
        {
            if (config != null) {
                if (existingHttpProxyConfiguration == null) {
                    httpProxyConfiguration = settings.toNewConfiguration();
                } else {
                    httpProxyConfiguration = settings.toExistingConfiguration(existingHttpProxyConfiguration);
                }
            } else {
                httpProxyConfiguration = existingHttpProxyConfiguration;
            }
        }

        final ApiClient client = loginTCService.create(
                loginTCConfiguration.getApiHost(),
                loginTCConfiguration.getApiKey().asText(),
                httpProxyConfiguration,
                httpsTrustConfiguration);

        try {
            client.ping();
            return true;
        } catch (IOException | InterruptedException | LoginTCClientException e) {
            context.disableDefaultConstraintViolation();
            final String causeMsg = ExceptionUtils.getRootCauseMessage(e);
            final String message = String.format(messages[1], causeMsg);

            Set.of(messages[2], messages[0])
                .forEach(prop -> {
                    context
                        .buildConstraintViolationWithTemplate(message)
                        .addPropertyNode(prop)
                        .addConstraintViolation();
                });
            return false;
        }
    }

    private static final String[] messages;
    static {
        // The strings are stored as length-prefixed chunks, each one XOR-encoded
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int end = encoded.length();
        int chunkLength = '\u0004';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int m = pos % 7;
                chars[pos] = (char) (chars[pos] ^ (89 ^ (m == 0 ? 48 : m == 1 ? 6 : m == 2 ? 124 : m == 3 ? 107 : m == 4 ? 75 : m == 5 ? 8 : 17)));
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
