/*
 * Answers RADIUS requests for configured endpoints by deciding, per request, whether to drop it,
 * reject it early, or run an authenticator and map its result to an Access-Accept, Access-Reject
 * or Access-Challenge. findClientForAddress picks the first endpoint whose client subnets contain
 * a source address, and handleRequest takes an endpoint as input. handleRequest applies the
 * client's Message-Authenticator and Proxy-State policy, and learns any unset policy from the
 * first request it sees, writing it back through the settings store. It then fills an AuthContext
 * from the packet's user name, password, EAP, State and configured address attributes, and checks
 * the failed-login rate-limit store. Finally it calls a verifier built from the current settings.
 * The static dictionary, the decoded string table and the set of handled attribute types are
 * shared by all instances.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.auth.AuthResult;
import com.zenmetor.ubiquitous.auth.AuthContext;
import com.zenmetor.ubiquitous.auth.AuthenticationException;
import com.zenmetor.ubiquitous.auth.AuthenticatorProvider;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.RadiusEndpointClientConfiguration;
import com.zenmetor.ubiquitous.config.FailedLoginBlockConfiguration;
import com.zenmetor.ubiquitous.appliance.EventType;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.RateLimitStore;
import com.zenmetor.ubiquitous.appliance.ServiceContext;
import com.zenmetor.ubiquitous.appliance.RateLimitBucket;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.attribute.AttributeType;
import org.aaa4j.radius.core.attribute.Data;
import org.aaa4j.radius.core.attribute.Ipv4AddrData;
import org.aaa4j.radius.core.attribute.Ipv6AddrData;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.attributes.CallingStationId;
import org.aaa4j.radius.core.attribute.attributes.EapMessage;
import org.aaa4j.radius.core.attribute.attributes.MessageAuthenticator;
import org.aaa4j.radius.core.attribute.attributes.ProxyState;
import org.aaa4j.radius.core.attribute.attributes.ReplyMessage;
import org.aaa4j.radius.core.attribute.attributes.State;
import org.aaa4j.radius.core.attribute.attributes.UserName;
import org.aaa4j.radius.core.attribute.attributes.UserPassword;
import org.aaa4j.radius.core.dictionary.AttributeDefinition;
import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.packets.AccessAccept;
import org.aaa4j.radius.core.packet.packets.AccessChallenge;
import org.aaa4j.radius.core.packet.packets.AccessReject;
import org.aaa4j.radius.core.packet.packets.AccessRequest;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//spotless:off
abstract class RadiusRequestHandler
{
    /**
     * Assigned in the static block only after the string table is decoded, because its name comes
     * from one of the table's entries.
     */
    protected static final Logger logger;
    /**
     * Standard and FreeRADIUS definitions combined, so attribute names taken from configuration
     * can be resolved to definitions and compared against packet attribute types.
     */
    protected static final Dictionary dictionary;
    /**
     * Types that handleRequest reads itself and strips from the attribute list handed to the
     * AuthContext, so the raw password and these protocol attributes are not passed on with the
     * rest.
     */
    protected static final Set<AttributeType> handledAttributeTypes;

    /**
     * Read at the start of every request and written back when a client's unset policy is learned
     * from a request.
     */
    protected final SettingsStore configStore;
    /**
     * Only used to work out how long an address remains blocked.
     */
    protected final ZoneClock clock;
    /**
     * Receives an IP_ADDRESS_BLOCK event whenever a request is rejected because its address has a
     * rate-limit bucket.
     */
    protected final EventQuery eventBus;
    protected final AuthenticatorProvider authenticatorProvider;
    /**
     * Holds failed-login buckets keyed by endpoint and address; handleRequest looks them up before
     * authenticating and records failures afterwards.
     */
    protected final RateLimitStore blockList;

    /**
     * Forty-three decoded entries filled once by the static block; indices are used as log format
     * strings and as subnet suffixes.
     */
    private static final String[] strings;

    /**
     * Runs in a fixed order: the table must be decoded before the logger can be created from entry
     * 16.
     */
    static 
    {
        //Decode the string table. Each block starts with the length of its first entry, every further entry is prefixed by its length.
        final String[] decoded = new String[43];
        // Two encoded blocks; blocks, firstLengths and blockKeys are indexed by the same block
        // number.
        final String[] blocks = { "", "" };
        final char[] firstLengths = { '6', '-' };
        final int[] blockKeys = { 4, 21 };
        // Cycled with period 7 by character index, so the per-character key repeats every seven
        // characters within an entry.
        final int[] mask = { 38, 118, 33, 95, 125, 13, 81 };
        int count = 0;

        for (int block = 0; block < blocks.length; block++)
        {
            final String encoded = blocks[block];
            int position = 0;
            // The char values are used as int lengths for each block's first entry.
            int length = firstLengths[block];

            while (true)
            {
                // Takes the current entry's slice, whose length was given either by firstLengths
                // or by the length char that precedes it.
                final char[] chars = encoded.substring(position, position + length).toCharArray();
                int index = 0;

                do
                {
                    // XOR with blockKeys[block] ^ mask[index % 7]. For example, block 0 at index 8
                    // uses mask[1], giving 4 ^ 118 = 114. XOR with the same key restores the
                    // character.
                    chars[index] = (char) (chars[index] ^ (blockKeys[block] ^ mask[index % 7]));
                    index++;
                }
                while (index < chars.length);

                // count runs across both blocks, so the second block's entries follow the first
                // block's in the table.
                decoded[count++] = new String(chars).intern();
                position += length;

                // An entry that ends exactly at the end of the block finishes that block.
                if (position >= encoded.length())
                {
                    break;
                }

                // The char after an entry is the next entry's length, so position is advanced past
                // it before slicing.
                length = encoded.charAt(position);
                position++;
            }
        }

        strings = decoded;
        logger = LoggerFactory.getLogger(strings[16]);
        dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
        handledAttributeTypes = Set.of(UserName.TYPE,
            UserPassword.TYPE,
            ProxyState.TYPE,
            MessageAuthenticator.TYPE
        );
    }

    /**
     * Stores the collaborators as given, without checking them for null.
     */
    RadiusRequestHandler(
        final SettingsStore configStore,
        final ZoneClock clock,
        final EventQuery eventBus,
        final AuthenticatorProvider authenticatorProvider,
        final RateLimitStore blockList
    )
    {
        this.configStore = configStore;
        this.clock = clock;
        this.eventBus = eventBus;
        this.authenticatorProvider = authenticatorProvider;
        this.blockList = blockList;
    }

    /**
     * Streams endpoints in configuration order and returns the first whose client list has any
     * subnet containing the address, or null if none does. Inclusive host count makes the network
     * and broadcast addresses count as in range; for a /30 block, all four addresses match.
     * SubnetUtils throws IllegalArgumentException on a malformed entry, and that exception leaves
     * this method.
     */
    protected static RadiusEndpoint findClientForAddress(final InetAddress address, final UbiquitousConfig config)
    {
        return config.getRadiusEndpoints().stream()
            .filter(e -> e.getClient().getClients().stream().anyMatch(s -> 
            {
                if (!s.contains(""))
                {
                    s += strings[21];
                }
                
                final SubnetUtils utils = new SubnetUtils(s);
                utils.setInclusiveHostCount(true);

                // The client subnets are IPv4 only: an IPv6 client matches none of them
                return address instanceof Inet4Address && utils.getInfo().isInRange(address.getHostAddress());
            }))
            .findFirst()
            .orElse(null);
    }

    /**
     * Returns null to produce no reply packet when the policy checks fail or the packet is not an
     * Access-Request. It returns an Access-Reject for missing credentials, blocked addresses and
     * authenticator or configuration exceptions. Otherwise the packet type follows the
     * authenticator's result.
     */
    protected Packet handleRequest(final InetSocketAddress requesterAddress, final Packet request, final RadiusEndpoint radiusEndpoint)
    {
        // Both are declared outside the try so the catch block can still use them. Either one is
        // null if the exception came before it was assigned.
        RadiusEndpointClientConfiguration clientConfig = null;
        AuthContext authContext = null;
        final InetAddress requester = requesterAddress.getAddress();

        try
        {
            final UbiquitousConfig config = configStore.getSettings();
            clientConfig = radiusEndpoint.getClient();
            // Each Optional has three states. Absent means not yet configured, and is filled in
            // from this request further down.
            final Optional<Boolean> requireMessageAuthenticator = radiusEndpoint.getClient().getRequireMessageAuthenticator();
            final Optional<Boolean> limitProxyState = radiusEndpoint.getClient().getLimitProxyState();

            // A client that requires Message-Authenticator has requests without it dropped.
            if (requireMessageAuthenticator.isPresent() && requireMessageAuthenticator.get() && request.getAttribute(MessageAuthenticator.class).isEmpty())
            {
                logger.warn(strings[6],
                    request.getCode(),
                    request.getReceivedFields().getIdentifier(),
                        requester.getHostAddress()
                );

                return null;
            }
            else if (limitProxyState.isPresent() && limitProxyState.get() && request.getAttribute(ProxyState.class).isPresent())
            {
                if (request.getAttribute(MessageAuthenticator.class).isEmpty())
                {
                    logger.warn(strings[15],
                        request.getCode(),
                        request.getReceivedFields().getIdentifier(),
                        requester.getHostAddress()
                    );

                    return null;
                }
            }

            // The policy checks run before the type check, so a packet of another type that fails
            // them is dropped under the policy warning instead.
            if (!(request instanceof AccessRequest))
            {
                logger.warn(strings[19],
                    request.getCode(),
                    request.getReceivedFields().getIdentifier(),
                    requester.getHostAddress()
                );

                return null;
            }
            else
            {
                logger.debug(strings[40],
                    requester.getHostAddress(),
                    request.getReceivedFields().getIdentifier()
                );
            }

            //If either of these values aren't set in the configuration, set them based on the request.
            if (requireMessageAuthenticator.isEmpty() || limitProxyState.isEmpty())
            {
                if (requireMessageAuthenticator.isEmpty())
                {
                    final boolean value = request.getAttribute(MessageAuthenticator.class).isPresent();
                    clientConfig = clientConfig.withRequireMessageAuthenticator(value);

                    logger.debug(strings[35],
                        value ? strings[32] : strings[29]
                    );
                }

                if (limitProxyState.isEmpty())
                {
                    final boolean value = request.getAttribute(ProxyState.class).isPresent();
                    clientConfig = clientConfig.withLimitProxyState(!value);

                    logger.debug(strings[41],
                        !value ? strings[38] : strings[11]
                    );
                }

                // Writes back the settings snapshot read at the start of this request, with only
                // this endpoint's client replaced.
                final UbiquitousConfig updatedConfig = config.withEndpoint(radiusEndpoint.withClient(clientConfig));
                logger.debug(strings[37],
                    radiusEndpoint.getName()
                );
                configStore.setSettings(updatedConfig);
            }

            final Optional<UserName> usernameAttribute = request.getAttribute(UserName.class);
            final Optional<UserPassword> passwordAttribute = request.getAttribute(UserPassword.class);

            // A missing User-Name is rejected without calling the authenticator. The reject
            // carries only a Message-Authenticator, and only when the client is configured to send
            // one.
            if (usernameAttribute.isEmpty())
            {
                logger.warn(strings[39]);

                final List<Attribute<?>> attributes = new ArrayList<>();

                if (clientConfig.isSendMessageAuthenticator())
                {
                    logger.debug(strings[30]);
                    attributes.add(new MessageAuthenticator());
                }
                
                return new AccessReject(attributes);
            }
            else if (usernameAttribute.get().getData().getValue().isEmpty())
            {
                logger.warn(strings[27]);

                final List<Attribute<?>> attributes = new ArrayList<>();

                if (clientConfig.isSendMessageAuthenticator())
                {
                    logger.debug(strings[12]);
                    attributes.add(new MessageAuthenticator());
                }
                
                return new AccessReject(attributes);
            }

            final String username = usernameAttribute.get().getData().getValue();
            // The password stays empty when User-Password is absent. Otherwise the library's value
            // bytes are decoded as UTF-8.
            String password = "";

            if (passwordAttribute.isPresent())
            {
                password = new String(passwordAttribute.get().getData().getValue(), StandardCharsets.UTF_8);
            }
            else
            {
                logger.warn(strings[23]);
            }

            // An empty password is only logged; the request still goes on to the block checks and
            // the authenticator.
            if (password.isEmpty())
            {
                logger.warn(strings[36]);
            }

            logger.info(strings[3],
                username,
                requester.getHostAddress()
            );

            //Construct the authentication context.
            authContext = new AuthContext(radiusEndpoint);
            // The same User-Name fills both username and login, and the requester's address
            // becomes the device id.
            authContext.setUsername(username);
            authContext.setLogin(username);
            authContext.setDeviceId(requester.getHostAddress());

            final Optional<EapMessage> eapMessageAttribute = request.getAttribute(EapMessage.class);
            
            // Only the first EAP-Message attribute is examined. Its presence marks the context as
            // challenged.
            if (eapMessageAttribute.isPresent())
            {
                logger.debug(strings[17]);
                authContext.setChallenged(true);

                //EAP type 1 marks an Identity response.
                final byte[] eapData = eapMessageAttribute.get().getData().getData();
                // In an EAP packet, Code, Identifier and the two-byte Length come first, so byte 4
                // is the Type. The length check keeps the index in bounds for packets shorter than
                // five bytes.
                if (eapData.length >= 5 && eapData[4] == 1)
                {
                    authContext.setEapIdentity(true);
                }
            }

            //The State attribute is sent back by the client after an Access-Challenge.
            final Optional<State> stateAttribute = request.getAttribute(State.class);
            if (stateAttribute.isPresent())
            {
                // Kept in the context so that an Access-Challenge built later can return the State
                // to the client.
                final byte[] packetState = stateAttribute.get().getData().getValue();

                logger.trace(strings[13],
                    HexFormat.of().formatHex(packetState)
                );

                authContext.setRadiusState(packetState);
            }

            final Optional<CallingStationId> callingStationId = request.getAttribute(CallingStationId.class);

            if (callingStationId.isPresent())
            {
                // Calling-Station-Id is only logged and is not stored in the context.
                logger.info(strings[26],
                    callingStationId.get().getData().getValue()
                );
            }

            final String inboundAttributeName = radiusEndpoint.getApplicationConfig().getRadiusIpAttributeName();

            //If inbound attribute is populated, check the attributes in the packet and see if it's mapped to the dictionary, then check if it has data.
            if (inboundAttributeName != null)
            {
                // A name the dictionary cannot resolve skips the address lookup without any log
                // entry.
                final AttributeDefinition inboundAttribute = dictionary.getAttributeDefinition(inboundAttributeName);
                if (inboundAttribute != null)
                {
                    // Only the first attribute whose type equals the definition's identifier is
                    // used, in packet order.
                    final Optional<Attribute<?>> inboundAttributeValue = request.getAttributes().stream().filter(
                        attr -> attr.getType().equals(inboundAttribute.getIdentifier())).findFirst();

                    if (inboundAttributeValue.isPresent())
                    {
                        final Optional<String> inboundAttributeData = getAttributeValue(inboundAttributeValue.get());

                        if (inboundAttributeData.isPresent())
                        {
                            logger.debug(strings[0], inboundAttributeName, inboundAttributeData.get());
                            authContext.setIpAddress(inboundAttributeData.get());
                        }
                        else
                        {
                            // Reached when the attribute's data is neither an address nor text, as
                            // decided by getAttributeValue.
                            logger.warn(strings[18],
                                inboundAttribute.getName()
                            );
                        }
                    }
                }
            }
            
            if (radiusEndpoint.getClient().getBlockFailedLogins().isPresent())
            {
                final FailedLoginBlockConfiguration blockConfig = radiusEndpoint.getClient().getBlockFailedLogins().get();

                // Resolves the configured attribute name through the same dictionary. An unknown
                // name, a missing attribute or unsupported data leaves no block address, so no
                // failures are recorded for this request.
                final AttributeDefinition inboundAddressAttribute = dictionary.getAttributeDefinition(blockConfig.getRadiusAttributeName());

                if (inboundAddressAttribute != null)
                {
                    final Optional<Attribute<?>> inboundAddressAttributeValue = request.getAttributes().stream()
                        .filter(attr -> attr.getType().equals(inboundAddressAttribute.getIdentifier())).findFirst();

                    if (inboundAddressAttributeValue.isPresent())
                    {
                        final Optional<String> inboundAddressAttributeData = getAttributeValue(inboundAddressAttributeValue.get());

                        if (inboundAddressAttributeData.isPresent())
                        {
                            final String inboundAddress = inboundAddressAttributeData.get();
                            logger.debug(strings[25], inboundAddressAttribute.getName(), inboundAddress);
                            authContext.setBlockAddress(inboundAddress);

                            //Addresses inside an allowed range skip the failed login block.
                            if (blockConfig.getAllowedIpAddresses() != null && blockConfig.getAllowedIpAddresses().stream().anyMatch(s -> 
                            {   
                                if (!s.contains(""))
                                {
                                    s += strings[7];
                                }
            
                                final SubnetUtils utils = new SubnetUtils(s);
                                utils.setInclusiveHostCount(true);

                                return utils.getInfo().isInRange(inboundAddress);
                            }))
                            {
                                authContext.setAddressAllowed(true);
                                logger.warn(strings[31],
                                    inboundAddress
                                );
                            }
                            else
                            {
                                authContext.setAddressAllowed(false);

                                // An existing bucket for this endpoint and address rejects the
                                // request before the authenticator runs. An IP_ADDRESS_BLOCK event
                                // is stored for it.
                                final Optional<RateLimitBucket> failedAttempts = blockList.find(radiusEndpoint, inboundAddress);

                                if (failedAttempts.isPresent())
                                {
                                    final RateLimitBucket bucket = failedAttempts.get();
                                    blockList.clearFailures(radiusEndpoint, inboundAddress);

                                    // Negative when blockedUntil is already past. If blockedUntil
                                    // is 300 seconds after now, 300 is logged.
                                    final Duration timeRemaining = Duration.between(clock.now(), bucket.blockedUntil());

                                    logger.warn(strings[33],
                                        inboundAddress,
                                        bucket.policy().maxAttempts(),
                                        bucket.policy().window().toSeconds(),
                                        timeRemaining.toSeconds()
                                    );

                                    eventBus.store(new ServiceContext(EventType.IP_ADDRESS_BLOCK, inboundAddress));

                                    final List<Attribute<?>> attributes = new ArrayList<>();

                                    if (clientConfig.isSendMessageAuthenticator())
                                    {
                                        logger.debug(strings[12]);
                                        attributes.add(new MessageAuthenticator());
                                    }
                    
                                    return new AccessReject(attributes);
                                }

                                // With ignoreEmptyPassword set, an empty password marks the
                                // context approved before the authenticator runs. This only
                                // happens for addresses outside the allowed ranges that have no
                                // bucket.
                                if (blockConfig.isIgnoreEmptyPassword() && password.isEmpty())
                                {
                                    authContext.setApproved(true);
                                }
                            }
                        }
                        else
                        {
                            // The attribute is present but its data type gives no string, so no
                            // block address is set.
                            logger.warn(strings[8],
                                inboundAddressAttribute.getName()
                            );
                        }
                    }
                }
            }

            //The other attributes of the request are attached to the AuthContext.
            authContext.setAttributes(request.getAttributes().stream()
                .filter(attr -> !handledAttributeTypes.contains(attr.getType())).toList()
            );

            //The Proxy-State attributes are returned with the response.
            authContext.setReplyAttributes(request.getAttributes().stream().filter(attr -> ProxyState.TYPE.equals(attr.getType())).toList());

            // A new verifier is built for every request from the settings read at its start.
            final var authenticator = authenticatorProvider.createVerifier(config, radiusEndpoint);

            final AuthResult result = authenticator.verify(authContext, username, password);
            
            // Only FAILED records a failure. TIMED_OUT and INCONCLUSIVE never count toward a
            // block.
            if (result == AuthResult.FAILED)
            {
                if (!authContext.getBlockAddress().isPresent())
                {
                    logger.debug(strings[28],
                        authContext.getReplyMessage().orElse(strings[4])
                    );
                }
                else 
                {
                    logger.debug(strings[20],
                        authContext.getBlockAddress().get(),
                        authContext.getReplyMessage().orElse(strings[4])
                    );

                    // Passed-through or allowed addresses are logged instead of counted, so they
                    // never build up a bucket.
                    if (authContext.isPassedThrough() || authContext.isAddressAllowed())
                    {
                        logger.warn(strings[9]);
                    }
                    else
                    {
                        blockList.recordFailure(radiusEndpoint, authContext.getBlockAddress().get());
                    }
                }
            }

            // Response attributes are added in a fixed order: Message-Authenticator first, then
            // the error attribute, state attributes, proxy attributes, and reply attributes last.
            switch (result)
            {
                case APPROVED:
                    logger.debug(strings[42]);

                    final List<Attribute<?>> attributes = new ArrayList<>();

                    if (clientConfig.isSendMessageAuthenticator())
                    {
                        logger.debug(strings[12]);
                        attributes.add(new MessageAuthenticator());
                    }

                    if (authContext.getErrorAttribute().isPresent())
                    {
                        attributes.add(authContext.getErrorAttribute().get());
                    }

                    attributes.addAll(authContext.getStateAttributes());
                    attributes.addAll(authContext.getProxyAttributes());
                    attributes.addAll(authContext.getReplyAttributes());

                    return new AccessAccept(attributes);
                // A timeout is rejected like a failure, but only FAILED was counted above. The
                // reject leaves out the error and state attributes.
                case FAILED:
                case TIMED_OUT:
                    logger.debug(strings[34]);

                    final List<Attribute<?>> deniedAttributes = new ArrayList<>();

                    if (clientConfig.isSendMessageAuthenticator())
                    {
                        logger.debug(strings[12]);
                        deniedAttributes.add(new MessageAuthenticator());
                    }

                    deniedAttributes.addAll(authContext.getProxyAttributes());
                    deniedAttributes.addAll(authContext.getReplyAttributes());

                    return new AccessReject(deniedAttributes);
                case INCONCLUSIVE:
                    logger.debug(strings[24]);

                    final List<Attribute<?>> challengedAttributes = new ArrayList<>();

                    if (clientConfig.isSendMessageAuthenticator())
                    {
                        logger.debug(strings[12]);
                        challengedAttributes.add(new MessageAuthenticator());
                    }

                    if (authContext.getErrorAttribute().isPresent())
                    {
                        challengedAttributes.add(authContext.getErrorAttribute().get());
                    }

                    challengedAttributes.addAll(authContext.getStateAttributes());
                    challengedAttributes.addAll(authContext.getProxyAttributes());

                    // The State sent back is whatever the context holds at this point, starting
                    // from the request's own State attribute.
                    if (authContext.getRadiusState().isPresent())
                    {
                        challengedAttributes.add(new State(new StringData(authContext.getRadiusState().orElseThrow())));
                    }

                    if (authContext.getReplyMessage().isPresent())
                    {
                        challengedAttributes.add(new ReplyMessage(new TextData(authContext.getReplyMessage().orElseThrow())));
                    }

                    challengedAttributes.addAll(authContext.getReplyAttributes());

                    return new AccessChallenge(challengedAttributes);
                default:
                    // Any result other than the four handled here throws IllegalStateException.
                    // The catch below only covers AuthenticationException and
                    // ConfigurationException, so it does not catch this.
                    throw new IllegalStateException();
            }
        }
        catch (AuthenticationException | ConfigurationException ex)
        {
            logger.error(strings[2],
                ex
            );

            // An exception counts as a failed login for the block address under the same
            // passed-through and allowed rules as a FAILED result.
            if (authContext != null && authContext.getBlockAddress().isPresent())
            {
                logger.debug(strings[5],
                    authContext.getBlockAddress().get(),
                    authContext.getReplyMessage().orElse(strings[22])
                );

                if (authContext.isPassedThrough() || authContext.isAddressAllowed())
                {
                    logger.warn(strings[10]);
                }
                else
                {
                    // The endpoint is taken back from the context with a cast, rather than from
                    // the method's parameter.
                    blockList.recordFailure((RadiusEndpoint) authContext.getEndpoint(), authContext.getBlockAddress().get());
                }
            }
            else if (authContext != null)
            {
                logger.debug(strings[14],
                    authContext.getReplyMessage().orElse(strings[22])
                );
            }

            logger.debug(strings[1]);

            final List<Attribute<?>> attributes = new ArrayList<>();

            // clientConfig is null only when the exception came before the endpoint's client was
            // read. In that case the reject has no Message-Authenticator.
            if (clientConfig != null)
            {
                if (clientConfig.isSendMessageAuthenticator())
                {
                    logger.debug(strings[12]);
                    attributes.add(new MessageAuthenticator());
                }
            }

            if (authContext != null)
            {
                attributes.addAll(authContext.getProxyAttributes());
            }

            // Proxy-State is copied straight from the request, so a reject still carries it even
            // when no AuthContext was built.
            attributes.addAll(request.getAttributes().stream().filter(attr -> ProxyState.TYPE.equals(attr.getType())).toList());

            return new AccessReject(attributes);
        }
    }

    protected Optional<String> getAttributeValue(final Attribute<?> attribute)
    {
        final Data data = attribute.getData();
        switch (data)
        {
            case Ipv4AddrData ipv4 -> 
            {
                return Optional.of(ipv4.getValue().getHostAddress());
            }
            case Ipv6AddrData ipv6 -> 
            {
                return Optional.of(ipv6.getValue().getHostAddress());
            }
            case TextData text -> 
            {
                return Optional.of(text.getValue());
            }
            default -> 
            {
                return Optional.empty();
            }
        }
    }
}
//spotless:on
