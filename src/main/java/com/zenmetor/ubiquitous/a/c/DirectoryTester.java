/*
 * Checks one username and password against the configured directory, choosing by the
 * configuration's runtime type between an LDAP authentication through a client from the service
 * factory and a RADIUS Access-Request through a client from the provider. Two of the configuration
 * types hold a primary and a fallback server: when the primary fails with the protocol's
 * exception, the failure is logged and the same check runs once on the fallback. Every outcome
 * becomes an ApiResult, either EnabledDefaults on success or an ErrorMessageResult with a
 * formatted reason. A fresh hex correlation value sits in the logging MDC for the length of each
 * call.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.settings.ApiResult;
import com.zenmetor.ubiquitous.settings.EnabledDefaults;
import com.zenmetor.ubiquitous.settings.ErrorMessageResult;
import com.zenmetor.ubiquitous.appliance.LdapClient;
import com.zenmetor.ubiquitous.appliance.LdapException;
import com.zenmetor.ubiquitous.appliance.RadiusClientProvider;
import com.zenmetor.ubiquitous.appliance.ServiceFactory;
import com.zenmetor.ubiquitous.certificate.ShortHexGenerator;
import com.zenmetor.ubiquitous.config.ActiveDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.FileEntry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.aaa4j.radius.client.RadiusClient;
import org.aaa4j.radius.client.RadiusClientException;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.attributes.MessageAuthenticator;
import org.aaa4j.radius.core.attribute.attributes.UserName;
import org.aaa4j.radius.core.attribute.attributes.UserPassword;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.packets.AccessAccept;
import org.aaa4j.radius.core.packet.packets.AccessRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class DirectoryTester {

    /**
     * Text table filled once by the static initializer; its entries serve as log patterns, format
     * strings, the MDC key and the logger name.
     */
    private static final String[] strings;

    private static final Logger logger;
    private final Directory config;
    private final ServiceFactory ldapFactory;
    private final RadiusClientProvider radiusFactory;

    public DirectoryTester(final Directory config, final ServiceFactory ldapFactory, final RadiusClientProvider radiusFactory) {
        this.config = Objects.requireNonNull(config);
        this.ldapFactory = Objects.requireNonNull(ldapFactory);
        this.radiusFactory = Objects.requireNonNull(radiusFactory);
    }

    /**
     * Returns a result for both protocols' exceptions: those from the single-server cases reach
     * the outer handlers, while the failover cases catch their own and report only the fallback's
     * failure. A config of any other Directory type throws IllegalStateException, which is not
     * caught here.
     */
    public ApiResult test(final String username, final String password) {
        try {
            // Put inside the try so the finally block still runs; MDC.clear there removes every
            // entry on this thread, not only this key.
            MDC.put(strings[9], ShortHexGenerator.nextHex());
            logger.info(strings[19], username);
            return switch (this.config) {
                case DirectoryConfig directoryConfig -> testLdapDirectory(directoryConfig, username, password);
                case FileEntry ldapFailover -> {
                    try {
                        logger.debug(strings[15], ldapFailover.getPrimary().getHost());
                        yield testLdapDirectory(ldapFailover.getPrimary(), username, password);
                    } catch (final LdapException ldapException) {
                        logger.error(strings[5], ldapFailover.getPrimary().getHost(), ldapException);
                        try {
                            logger.debug(strings[1], ldapFailover.getFallback().getHost());
                            yield testLdapDirectory(ldapFailover.getFallback(), username, password);
                        } catch (final LdapException fallbackException) {
                            logger.debug(strings[13], username);
                            // The error text carries only the fallback's message; the primary's
                            // exception appears only in the error log above.
                            yield new ErrorMessageResult(String.format(strings[2], fallbackException.getMessage()));
                        }
                    }
                }
                case EndpointTarget endpointTarget ->
                    testRadiusDirectory(endpointTarget, username, password);
                case ActiveDirectoryConfiguration radiusFailover -> {
                    try {
                        logger.debug(strings[3], radiusFailover.getPrimary().getHost());
                        yield testRadiusDirectory(radiusFailover.getPrimary(), username, password);
                    } catch (final RadiusClientException radiusClientException) {
                        logger.error(strings[11], radiusFailover.getPrimary().getHost(), radiusClientException);
                        try {
                            logger.debug(strings[18], radiusFailover.getFallback().getHost());
                            yield testRadiusDirectory(radiusFailover.getFallback(), username, password);
                        } catch (final RadiusClientException fallbackException) {
                            logger.debug(strings[22], username);
                            yield new ErrorMessageResult(String.format(strings[12], fallbackException.getMessage()));
                        }
                    }
                }
                default -> throw new IllegalStateException();
            };
        } catch (final RadiusClientException radiusClientException) {
            logger.debug(strings[16], username);
            return new ErrorMessageResult(String.format(strings[12], radiusClientException.getMessage()));
        } catch (final LdapException ldapException) {
            logger.debug(strings[21], username);
            return new ErrorMessageResult(String.format(strings[2], ldapException.getMessage()));
        } finally {
            MDC.clear();
        }
    }

    private ApiResult testLdapDirectory(final DirectoryConfig directoryConfig, final String username, final String password) throws LdapException {
        // Try-with-resources closes the connected client on both return paths and when
        // authenticate throws. An LdapException from create, connect or authenticate propagates,
        // so the caller decides whether to fail over.
        try (final LdapClient ldapClient = this.ldapFactory.create(directoryConfig, logger).connect()) {
            if (ldapClient.authenticate(username, password)) {
                logger.debug(strings[20], username);
                return new EnabledDefaults();
            }
            logger.debug(strings[8], username);
            return new ErrorMessageResult(String.format(strings[23], username));
        }
    }

    private ApiResult testRadiusDirectory(final EndpointTarget radiusServer, final String username, final String password) throws RadiusClientException {
        final RadiusClient client = this.radiusFactory.createClient(radiusServer);
        final List attributes = new ArrayList<>();
        // The Message-Authenticator is sent only when the server entry asks for it, and it is
        // added first so it comes ahead of the credentials in the request.
        if (radiusServer.sendMessageAuthenticator()) {
            logger.debug(strings[7]);
            attributes.add(new MessageAuthenticator());
        }
        attributes.add(new UserName(new TextData(username)));
        // The password goes into the request as its UTF-8 bytes.
        attributes.add(new UserPassword(new StringData((password.getBytes(StandardCharsets.UTF_8)))));
        final Packet response = client.send(new AccessRequest(attributes));
        // This check runs before the accept check, so a missing Message-Authenticator wins. For
        // example, an AccessAccept without one returns the authenticator error instead of
        // EnabledDefaults, and any other reply without one gets that same error rather than the
        // rejection text.
        if (radiusServer.requireMessageAuthenticator() && response.getAttribute(MessageAuthenticator.class).isEmpty()) {
            logger.warn(strings[17]);
            return new ErrorMessageResult(strings[4]);
        } else if (response instanceof AccessAccept) {
            logger.debug(strings[6], username);
            return new EnabledDefaults();
        }
        logger.debug(strings[14], username);
        // Any reply that is not an AccessAccept and passes the authenticator check counts as a
        // rejection.
        return new ErrorMessageResult(String.format(strings[0], username));
    }

    static {
        // Decodes the string table: each blob holds length-prefixed chunks XOR-ed with a per-blob key and a 7-entry mask
        final String[] decoded = new String[24];
        final int[] mask = {75, 74, 72, 101, 96, 38, 30};
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        int chunkLength = '!';
        int offset = -1;
        int key = 97;
        boolean lastBlob = false;
        while (true) {
            offset++;
            // The offset moves forward one character before the chunk is cut, so that character is
            // skipped. After the first chunk, that skipped character is the one read below as the
            // next chunk's length; the first chunk's length comes from the starting chunkLength.
            final char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // While the blob has characters left, the character at the new offset sets the next
            // chunk's length. When the first blob runs out, all state resets for the second blob
            // with its own key and starting length, and the loop ends once that blob is used up.
            if ((offset += chunkLength) < blobLength) {
                chunkLength = blob.charAt(offset);
                continue;
            }
            if (lastBlob) {
                break;
            }
            lastBlob = true;
            blob = "";
            blobLength = blob.length();
            chunkLength = '3';
            offset = -1;
            key = 32;
        }
        strings = decoded;
        // The logger is created only after the table is assigned, because its name is one of the
        // table's entries.
        logger = LoggerFactory.getLogger(strings[10]);
    }
}
