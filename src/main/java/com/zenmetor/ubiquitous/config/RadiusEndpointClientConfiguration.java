/*
 * Immutable configuration for one group of RADIUS clients, mapped from XML, with the secret and
 * authentication mode converted by adapters when read and written. Optional settings come back as
 * Optional or fall back to a default, as for transports. The with-methods copy every field into a
 * new instance with one value replaced, so an object read once can be adjusted without changing
 * the original.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;
import java.util.Optional;

public final class RadiusEndpointClientConfiguration {

    /**
     * Wrapped as clients/client elements; stays null when the XML has no clients wrapper.
     */
    @XmlElementWrapper(name = "clients")
    @XmlElements({@XmlElement(name = "client", type = String.class)})
    private final List<String> clients;

    /**
     * May be null; getTransports supplies a default in that case.
     */
    @XmlElement(name = "transports")
    private final TransportsConfiguration transports;

    /**
     * KeyAdapter converts between the XML text and a Secret.
     */
    @XmlElement(name = "secret")
    @XmlJavaTypeAdapter(value = KeyAdapter.class)
    private final Secret secret;

    /**
     * The element content is turned into a mode object by AuthenticationModeAdapter.
     */
    @XmlElement(name = "authenticationMode")
    @XmlJavaTypeAdapter(value = AuthenticationModeAdapter.class)
    private final AuthenticationMode authenticationMode;

    /**
     * Primitive, so an absent element reads as false.
     */
    @XmlElement(name = "normalizeUsernames")
    private final boolean normalizeUsernames;

    @XmlElement(name = "monitoringUser")
    private final String monitoringUser;

    @XmlElement(name = "sendMessageAuthenticator")
    private final boolean sendMessageAuthenticator;

    /**
     * Boxed so that an absent element stays null and shows as an empty Optional, keeping "not set"
     * apart from false; limitProxyState works the same way.
     */
    @XmlElement(name = "requireMessageAuthenticator")
    private final Boolean requireMessageAuthenticator;

    @XmlElement(name = "limitProxyState")
    private final Boolean limitProxyState;

    @XmlElement(name = "blockFailedLogins")
    private final FailedLoginBlockConfiguration blockFailedLogins;

    @XmlElementWrapper(name = "staticAttributes")
	@XmlElements({@XmlElement(name = "attribute", type = SessionAttribute.class)})
    private final List<SessionAttribute> staticAttributes;

    /**
     * JAXB constructor; sendMessageAuthenticator defaults to true, so a missing element means the
     * authenticator is sent, while normalizeUsernames defaults to false and every other field to
     * null.
     */
    private RadiusEndpointClientConfiguration() {
		this.clients = null;
		this.transports = null;
		this.secret = null;
		this.authenticationMode = null;
		this.normalizeUsernames = false;
		this.monitoringUser = null;
		this.sendMessageAuthenticator = true;
		this.requireMessageAuthenticator = null;
		this.limitProxyState = null;
		this.blockFailedLogins = null;
		this.staticAttributes = null;
    }

    /**
     * Stores each argument as given with no null checks or copying, so lists passed in stay shared
     * with the caller.
     */
    public RadiusEndpointClientConfiguration(
            List<String> clients,
            TransportsConfiguration transports,
            Secret secret,
            AuthenticationMode authenticationMode,
            boolean normalizeUsernames,
            String monitoringUser,
            boolean sendMessageAuthenticator,
            Boolean requireMessageAuthenticator,
            Boolean limitProxyState,
            FailedLoginBlockConfiguration blockFailedLogins,
            List<SessionAttribute> staticAttributes
    ) {
        this.clients = clients;
        this.transports = transports;
        this.secret = secret;
        this.authenticationMode = authenticationMode;
        this.normalizeUsernames = normalizeUsernames;
        this.monitoringUser = monitoringUser;
        this.sendMessageAuthenticator = sendMessageAuthenticator;
        this.requireMessageAuthenticator = requireMessageAuthenticator;
        this.limitProxyState = limitProxyState;
        this.blockFailedLogins = blockFailedLogins;
        this.staticAttributes = staticAttributes;
    }

    public List<String> getClients() {
        return clients;
    }

    public TransportsConfiguration getTransports() {
        // without configured transports, fall back to UDP only
        return transports != null ? transports : new TransportsConfiguration(new UdpConfiguration(), null);
    }

    public Secret getSecret() {
        return secret;
    }

    public AuthenticationMode getAuthenticationMode() {
        return authenticationMode;
    }

    public boolean isNormalizeUsernames() {
        return normalizeUsernames;
    }

    public String getMonitoringUser() {
        return monitoringUser;
    }

    public boolean isSendMessageAuthenticator() {
        return sendMessageAuthenticator;
    }

    /**
     * Empty when the element was absent, leaving the default to the caller.
     */
    public Optional<Boolean> getRequireMessageAuthenticator() {
        return Optional.ofNullable(requireMessageAuthenticator);
    }

    public Optional<Boolean> getLimitProxyState() {
        return Optional.ofNullable(limitProxyState);
    }

    public Optional<FailedLoginBlockConfiguration> getBlockFailedLogins() {
        return Optional.ofNullable(blockFailedLogins);
    }

    /**
     * Returns null when read from XML without a staticAttributes element.
     */
    public List<SessionAttribute> getStaticAttributes() {
        return staticAttributes;
    }

    /**
     * The boolean argument is boxed, so the copy's getRequireMessageAuthenticator is never empty.
     */
    public RadiusEndpointClientConfiguration withRequireMessageAuthenticator(boolean requireMessageAuthenticator) {
        return new RadiusEndpointClientConfiguration(
                this.clients,
                this.transports,
                this.secret,
                this.authenticationMode,
                this.normalizeUsernames,
                this.monitoringUser,
                this.sendMessageAuthenticator,
                requireMessageAuthenticator,
                this.limitProxyState,
                this.blockFailedLogins,
                this.staticAttributes
        );
    }

    /**
     * Like withRequireMessageAuthenticator, the copy always reports a present value.
     */
    public RadiusEndpointClientConfiguration withLimitProxyState(boolean limitProxyState) {
        return new RadiusEndpointClientConfiguration(
                this.clients,
                this.transports,
                this.secret,
                this.authenticationMode,
                this.normalizeUsernames,
                this.monitoringUser,
                this.sendMessageAuthenticator,
                this.requireMessageAuthenticator,
                limitProxyState,
                this.blockFailedLogins,
                this.staticAttributes
        );
    }

    /**
     * Passing null clears the blocking settings, so getBlockFailedLogins on the copy is empty.
     */
    public RadiusEndpointClientConfiguration withBlockFailedLogins(FailedLoginBlockConfiguration blockFailedLogins) {
        return new RadiusEndpointClientConfiguration(
                this.clients,
                this.transports,
                this.secret,
                this.authenticationMode,
                this.normalizeUsernames,
                this.monitoringUser,
                this.sendMessageAuthenticator,
                this.requireMessageAuthenticator,
                this.limitProxyState,
                blockFailedLogins,
                this.staticAttributes
        );
    }
}
