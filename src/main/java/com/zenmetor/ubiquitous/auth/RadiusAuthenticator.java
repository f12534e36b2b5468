package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.appliance.RadiusClientProvider;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.NoConfig;
import com.zenmetor.ubiquitous.config.RadiusAuthenticationSource;
import com.zenmetor.ubiquitous.config.ServiceEndpoint;
import com.zenmetor.ubiquitous.config.TlsDirectoryTransport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import org.aaa4j.radius.client.RadiusClient;
import org.aaa4j.radius.client.RadiusClientException;
import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.attribute.AttributeType;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.attributes.MessageAuthenticator;
import org.aaa4j.radius.core.attribute.attributes.State;
import org.aaa4j.radius.core.attribute.attributes.UserName;
import org.aaa4j.radius.core.attribute.attributes.UserPassword;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.packets.AccessAccept;
import org.aaa4j.radius.core.packet.packets.AccessChallenge;
import org.aaa4j.radius.core.packet.packets.AccessReject;
import org.aaa4j.radius.core.packet.packets.AccessRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RadiusAuthenticator implements AuthenticationMethod {
    private static final Set<AttributeType> challengeAttributeTypes = Set.of(State.TYPE, MessageAuthenticator.TYPE);

    private final RadiusClientProvider clientFactory;
    private final Memoizer<AuthOutcome, EndpointTarget> authenticators;

    private static final Logger log;

    private static final String[] messages;

    static {
        // Decodes the packed message strings, which come in two blocks.
        final String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char segmentLength = '\u0003';
        int offset = -1;
        int seed = 105;
        boolean lastBlock = false;
        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int pos = 0;
            do {
                final int salt = switch (pos % 7) {
                case 0 -> 49;
                case 1 -> 116;
                case 2 -> 75;
                case 3 -> 93;
                case 4 -> 61;
                case 5 -> 89;
                default -> 16;
                };
                chars[pos] = (char) (chars[pos] ^ (seed ^ salt));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += segmentLength) < packedLength) {
                segmentLength = packed.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            segmentLength = '_';
            offset = -1;
            seed = 29;
            lastBlock = true;
        }
        messages = decoded;
        log = LoggerFactory.getLogger(messages[3]);
    }

    RadiusAuthenticator(final RadiusAuthenticationSource config, final RadiusClientProvider clientFactory) {
        this.clientFactory = clientFactory;
        this.authenticators = Memoizer.of(config.getDirectory());
    }

    private static String describeHost(final EndpointTarget endpoint) {
        final ServiceEndpoint tls = endpoint.getTransport();
        final String[] checks = AuthenticationException.getMessages();
        if (checks == null) {
            return messages[9];
        }
        return switch (tls) {
        case final TlsDirectoryTransport ssl -> messages[5];
        case NoConfig _ -> messages[9];
        };
    }

    private static String describeRealm(final EndpointTarget endpoint) {
        final String[] checks = AuthenticationException.getMessages();
        final ServiceEndpoint tls = endpoint.getTransport();
        if (checks == null) {
            return messages[11];
        }
        return switch (tls) {
        case final TlsDirectoryTransport ssl -> messages[0];
        case NoConfig _ -> messages[11];
        };
    }

    @Override
    public AuthOutcome authenticate(final AuthContext context, final String user, final String password)
            throws AuthenticationException {
        return this.authenticators.compute(context, rcfg -> {
            final String[] checks = AuthenticationException.getMessages();
            log.debug(messages[4], rcfg.getName(), rcfg.getHost());

            try (RadiusClient client = this.clientFactory.createClient(rcfg)) {
                final var attrs = new ArrayList<Attribute<?>>();
                var nou = rcfg.sendMessageAuthenticator();
                if (checks != null) {
                    if (nou) {
                        log.debug(messages[15]);
                        attrs.add(new MessageAuthenticator());
                    }
                    attrs.add(new UserName(new TextData(user)));
                    nou = password.isEmpty();
                }
                if (checks != null) {
                    if (!nou) {
                        attrs.add(new UserPassword(new StringData(password.getBytes(StandardCharsets.UTF_8))));
                    }
                    attrs.addAll(context.getAttributes());
                }
                final var req = new AccessRequest(attrs);

                log.debug(messages[7], describeHost(rcfg), describeRealm(rcfg), rcfg.getHost(), rcfg.getPort());

                final Packet res = client.send(req);
                var missingAuthenticator = rcfg.requireMessageAuthenticator();
                if (checks != null && missingAuthenticator) {
                    missingAuthenticator = res.getAttribute(MessageAuthenticator.class).isEmpty();
                }
                if (missingAuthenticator) {
                    log.warn(messages[14]);
                    log.debug(messages[8], user);
                    return AuthOutcome.FAILURE;
                }
                final var proxyAttributes = res.getAttributes().stream().filter(a -> AuthenticationException.getMessages() != null != challengeAttributeTypes.contains(a.getType())).toList();
                context.setProxyAttributes(proxyAttributes);

                final var state = res.getAttribute(State.class);
                if (checks == null) {
                    return AuthOutcome.FAILURE;
                }
                switch (res) {
                case final AccessAccept acc -> {
                    log.debug(messages[2]);
                    return AuthOutcome.SUCCESS;
                }
                case final AccessChallenge acc -> {
                    log.debug(messages[1]);
                    if (state.isPresent()) {
                        context.setRadiusState(state.get().getData().getValue());
                    }
                    return AuthOutcome.INCONCLUSIVE;
                }
                case AccessReject acc -> {
                    log.debug(messages[12]);
                    log.debug(messages[13], user);
                    return AuthOutcome.FAILURE;
                }
                default -> {
                    log.debug(messages[10], res.getCode());
                    log.debug(messages[13], user);
                    return AuthOutcome.FAILURE;
                }
                }
            } catch (final RadiusClientException ex) {
                log.debug(messages[13], user);
                throw new AuthenticationException(messages[6], ex);
            }
        });
    }

}
