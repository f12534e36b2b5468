/*
 * Assembles the verifier for one endpoint from three parts chosen by its configuration: the
 * first-factor method, the challenge policy, and an AuthenticatorFactory for the second-factor
 * service. For a RADIUS endpoint, the client's authentication mode then selects which
 * authenticator class combines them, and only these RADIUS authenticators receive the record
 * store. The LDAP path builds a PrimaryAuthenticator without one. The random source, event query
 * and factories passed in are shared by every verifier built here.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.EventQuery;
import com.zenmetor.ubiquitous.appliance.RadiusClientProvider;
import com.zenmetor.ubiquitous.appliance.ServiceFactory;
import com.zenmetor.ubiquitous.config.AllUsers;
import com.zenmetor.ubiquitous.config.IframeMode;
import com.zenmetor.ubiquitous.config.DetailedMessage;
import com.zenmetor.ubiquitous.config.EmptyMessage;
import com.zenmetor.ubiquitous.config.Endpoint;
import com.zenmetor.ubiquitous.config.GroupMembership;
import com.zenmetor.ubiquitous.config.LdapAuthenticationSource;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.NoAuthentication;
import com.zenmetor.ubiquitous.config.RadiusAuthenticationSource;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.SimpleMessage;
import com.zenmetor.ubiquitous.config.StaticUsers;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

/**
 * Builds the {@link Verifier} for an endpoint from its first factor, its challenge strategy and,
 * for RADIUS, its authentication mode.
 */
public final class AuthenticatorProvider {

    private final ByteSink random;
    private final EventQuery events;
    private final ServiceFactory serviceFactory;
    private final RadiusClientProvider radiusClientFactory;
    private final ClientFactory clientFactory;
    private final RecordStore store;

    public AuthenticatorProvider(ByteSink random, EventQuery events, ServiceFactory serviceFactory,
            RadiusClientProvider radiusClientFactory, ClientFactory clientFactory, RecordStore store) {
        this.random = random;
        this.events = events;
        this.serviceFactory = serviceFactory;
        this.radiusClientFactory = radiusClientFactory;
        this.clientFactory = clientFactory;
        this.store = store;
    }

    /**
     * Each call builds new first-factor, policy and factory objects. They are resolved before the
     * mode switch, so an unsupported first factor or challenge strategy is reported before an
     * unsupported mode.
     */
    public Verifier createVerifier(UbiquitousConfig config, RadiusEndpoint endpoint) {
        final AuthenticationMethod first = getAuthentication(endpoint);
        final AuthPolicy policy = getChallengeStrategy(endpoint);
        final AuthenticatorFactory factory = getFactory(config, endpoint);
        // The pattern switch dispatches on the runtime class of the mode object, and the matched
        // value is passed to the chosen authenticator as its message or mode settings.
        return switch (endpoint.getClient().getAuthenticationMode()) {
            case EmptyMessage direct -> new ChallengeAuthenticator(endpoint, store, first, policy, factory, random, events);
            case SimpleMessage challenge -> new PasswordPushAuthenticator(endpoint, challenge, first, policy, factory, store, random, events);
            case DetailedMessage interactive -> new InteractiveChallengeAuthenticator(endpoint, interactive, first, policy, factory, store, random, events);
            case IframeMode iframe -> new PushTransactionAuthenticator(endpoint, iframe, first, policy, factory, store, random, events);
            // A null mode or any mode class not listed here fails with IllegalArgumentException
            // naming the endpoint.
            case null, default -> throw new IllegalArgumentException("Unsupported authentication mode on " + endpoint.getName());
        };
    }

    public Verifier createVerifier(UbiquitousConfig config, LdapEndpoint endpoint) {
        return new PrimaryAuthenticator(endpoint, getAuthentication(endpoint), getChallengeStrategy(endpoint),
                getFactory(config, endpoint), random, events);
    }

    /**
     * Maps the configured first factor to its implementation. NoAuthentication gets a no-op
     * method, and a null or unknown source throws IllegalArgumentException.
     */
    private AuthenticationMethod getAuthentication(Endpoint endpoint) {
        return switch (endpoint.getAuthentication()) {
            case NoAuthentication none -> new NoopAuthenticator();
            case LdapAuthenticationSource ldap -> new LdapRadiusAuthenticator(ldap, serviceFactory);
            case RadiusAuthenticationSource radius -> new RadiusAuthenticator(radius, radiusClientFactory);
            case null, default -> throw new IllegalArgumentException("Unsupported first factor on " + endpoint.getName());
        };
    }

    /**
     * Maps the configured challenge strategy to its policy: all users, LDAP group membership, or a
     * static user list. A null or unknown strategy throws IllegalArgumentException.
     */
    private AuthPolicy getChallengeStrategy(Endpoint endpoint) {
        return switch (endpoint.getChallengeStrategy()) {
            case AllUsers all -> new LoggingAuthPolicy(all);
            case GroupMembership groups -> new LdapGroupChallengePolicy(groups, serviceFactory);
            case StaticUsers users -> new StaticUsersChallengePolicy(users);
            case null, default -> throw new IllegalArgumentException("Unsupported challenge strategy on " + endpoint.getName());
        };
    }

    /**
     * An unset HTTP proxy or HTTPS trust is passed on as null. A missing LoginTC configuration
     * makes orElseThrow throw NoSuchElementException, so no verifier can be built without it.
     */
    private AuthenticatorFactory getFactory(UbiquitousConfig config, Endpoint endpoint) {
        final Settings settings = config.getSettings();
        return new AuthenticatorFactory(clientFactory, settings.getHttpProxy().orElse(null),
                settings.getHttpsTrust().orElse(null), config.getLoginTc().orElseThrow(), endpoint.getApplicationConfig());
    }

}
