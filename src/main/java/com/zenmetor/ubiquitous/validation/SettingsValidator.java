/*
 * Validates a whole ApiConfig by building a client from its own host, key, proxy and trust
 * settings and calling getOrganization. If the call returns, the config is valid. A
 * LoginTCClientException yields one fixed message on one property. An I/O or interrupt failure
 * yields a message with the exception text, repeated on further property nodes depending on which
 * optional sections are present. The static configurations in ValidatorRunner switch the handling:
 * when they are set, missing proxy or trust sections become null configurations, and when they are
 * unset both sections are converted directly.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.ApiClient;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.config.dto.validation.ValidSettings;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.settings.ApiConfig;
import com.zenmetor.ubiquitous.settings.CertificateSettings;
import com.zenmetor.ubiquitous.settings.ProxySettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;
import java.util.Optional;

public class SettingsValidator implements ConstraintValidator<ValidSettings, ApiConfig> {
    private final ClientFactory loginTCService;

    public SettingsValidator(ClientFactory loginTCService) {
        this.loginTCService = loginTCService;
    }

    @Override
    public boolean isValid(ApiConfig config, ConstraintValidatorContext context) {
        final ProxySettings httpProxy = config.settings.httpProxy;
        final Directory[] config2 = ValidatorRunner.getConfigurations();
        final CertificateSettings httpsTrust = config.settings.httpsTrust;

        // For example, with configurations set and no proxy section, finalHttpProxy is null and
        // the client is built without a proxy.
        final HttpProxy finalHttpProxy = config2 != null
                ? Optional.ofNullable(httpProxy).map(ProxySettings::toNewConfiguration).orElse(null)
                : httpProxy.toNewConfiguration();

        final HttpTrust finalHttpsTrust = config2 != null
                ? Optional.ofNullable(httpsTrust).map(CertificateSettings::toConfiguration).orElse(null)
                : httpsTrust.toConfiguration();

        final ApiClient client = loginTCService.create(
            config.logintc.apiHost,
            config.logintc.apiKey,
            finalHttpProxy,
            finalHttpsTrust);

        // The failures split in two. A client exception gets a fixed message with no cause text,
        // while I/O and interrupt failures get the cause formatted in.
        try {
            client.getOrganization();
            return true;
        } catch (LoginTCClientException e) {
            context.disableDefaultConstraintViolation();
            context
                .buildConstraintViolationWithTemplate(messages[1])
                .addPropertyNode(messages[4])
                .addConstraintViolation();
            return false;
        } catch (IOException | InterruptedException e) {
            context.disableDefaultConstraintViolation();
            // With configurations set, the exception's own message is used, with toString() as the
            // fallback when it is null. For example, an IOException("refused") gives "refused"
            // here, but "java.io.IOException: refused" when configurations are unset.
            final String errorMsg = config2 != null
                  ? Optional.ofNullable(e.getMessage()).orElseGet(() -> e.toString())
                  : e.toString();
            final String errorWithCauseMsg = String.format(messages[6], errorMsg);

            // The messages[2] node receives this violation in every I/O or interrupt case.
            context
                .buildConstraintViolationWithTemplate(errorWithCauseMsg)
                .addPropertyNode(messages[2])
                .addConstraintViolation();
            // With configurations set, nodes messages[3] and messages[5] get the violation only
            // when a proxy section exists; without configurations, only messages[5] gets it, and
            // it does so regardless.
            if (config2 != null) {
                if (httpProxy != null) {
                    context
                        .buildConstraintViolationWithTemplate(errorWithCauseMsg)
                        .addPropertyNode(messages[3])
                        .addConstraintViolation();

                    context
                        .buildConstraintViolationWithTemplate(errorWithCauseMsg)
                        .addPropertyNode(messages[5])
                        .addConstraintViolation();
                }
            } else {
                context
                    .buildConstraintViolationWithTemplate(errorWithCauseMsg)
                    .addPropertyNode(messages[5])
                    .addConstraintViolation();
            }
            // The trust node is added only when a trust section exists, whatever the
            // configurations state. For example, with configurations set and both sections
            // present, four violations result (nodes 2, 3, 5, 0); with neither section present,
            // one results.
            if (httpsTrust != null) {
                context
                    .buildConstraintViolationWithTemplate(errorWithCauseMsg)
                    .addPropertyNode(messages[0])
                    .addConstraintViolation();
            }
            return false;
        }
    }

    /**
     * Index 1 is the fixed client-error message and index 6 the template formatted with the error
     * text; indices 0, 2, 3, 4 and 5 are property node names.
     */
    private static final String[] messages;
    static {
        // The strings are stored as length-prefixed chunks in two parts, each chunk XOR-encoded
        String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int end = encoded.length();
        int chunkLength = '\u0013';
        int baseKey = 102;
        boolean secondPart = false;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int m = pos % 7;
                chars[pos] = (char) (chars[pos] ^ (baseKey ^ (m == 0 ? 77 : m == 1 ? 110 : m == 2 ? 120 : m == 3 ? 78 : m == 4 ? 61 : m == 5 ? 68 : 56)));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < end) {
                chunkLength = encoded.charAt(offset);
            } else if (!secondPart) {
                encoded = "";
                end = encoded.length();
                chunkLength = '\u0017';
                baseKey = 42;
                offset = -1;
                secondPart = true;
            } else {
                break;
            }
        }
        messages = decoded;
    }
}
