/*
 * Holds the mutable state of one authentication attempt, which callers fill in and read back as
 * the request moves through the authenticators. The endpoint is fixed at construction, and every
 * other field is set through plain setters with no checks between them. Values that may be absent
 * are read through Optional, and attribute lists are stored as read-only views.
 * ChallengeAuthenticator, for example, uses the state in place of the password as the passcode
 * when one is present, and calls setPassedThrough when the policy approves without a challenge.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.config.Endpoint;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.aaa4j.radius.core.attribute.Attribute;

/**
 * Container for the state of the current authentication attempt, such as the
 * username and the request and reply attributes.
 */
public final class AuthContext {

    /**
     * The only final field, so an attempt stays tied to the endpoint given to the constructor for
     * its whole life.
     */
    private final Endpoint endpoint;

    /**
     * Every String field starts as null; username and login are returned raw and may be null,
     * while the rest come back wrapped in Optional.
     */
    private String username;
    private String login;
    private String state;
    private String clientAddress;
    private BindType bindType;
    /**
     * The array is kept by reference, and getRadiusState returns that same array, so changes made
     * through either side are shared.
     */
    private byte[] radiusState;
    private String replyMessage;
    private String deviceId;
    private String pushToken;
    private String blockAddress;
    private String otp;
    private String ipAddress;

    /**
     * Boolean flags start false until a setter changes them.
     */
    private boolean approved;
    private boolean passedThrough;
    /**
     * The four attribute lists are never null: the constructor sets empty lists, and a null
     * argument to a setter throws before the field is replaced.
     */
    private List<Attribute<?>> attributes;
    private List<Attribute<?>> replyAttributes;
    private Attribute<?> errorAttribute;
    private List<Attribute<?>> proxyAttributes;
    private List<Attribute<?>> stateAttributes;
    private boolean retryable;
    private boolean challenged;
    private boolean encrypted;
    private boolean addressAllowed;
    private boolean eapIdentity;

    /**
     * Create a new <em>AuthContext</em>.
     */
    public AuthContext(Endpoint endpoint) {
        this.endpoint = endpoint;
        // List.of() gives immutable empty lists, so callers can iterate before any setter runs.
        attributes = List.of();
        replyAttributes = List.of();
        proxyAttributes = List.of();
        stateAttributes = List.of();
    }

    /**
     * @return The endpoint provided at instantiation
     */
    public Endpoint getEndpoint() {
        return endpoint;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public Optional<String> getState() {
        // Optional.ofNullable turns an unset state into Optional.empty(), so a caller using
        // orElse(password) falls back to the password.
        return Optional.ofNullable(state);
    }

    public void setState(String state) {
        this.state = state;
    }

    public Optional<String> getClientAddress() {
        return Optional.ofNullable(clientAddress);
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    public Optional<BindType> getBindType() {
        return Optional.ofNullable(bindType);
    }

    public void setBindType(BindType bindType) {
        this.bindType = bindType;
    }

    /**
     * A null array gives Optional.empty(); a non-null one, even of length zero, is present.
     */
    public Optional<byte[]> getRadiusState() {
        return Optional.ofNullable(radiusState);
    }

    public void setRadiusState(byte[] radiusState) {
        this.radiusState = radiusState;
    }

    public Optional<String> getReplyMessage() {
        return Optional.ofNullable(replyMessage);
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage;
    }

    public Optional<String> getDeviceId() {
        return Optional.ofNullable(deviceId);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Optional<String> getPushToken() {
        return Optional.ofNullable(pushToken);
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public Optional<String> getBlockAddress() {
        return Optional.ofNullable(blockAddress);
    }

    public void setBlockAddress(String blockAddress) {
        this.blockAddress = blockAddress;
    }

    public Optional<String> getOtp() {
        return Optional.ofNullable(otp);
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public Optional<String> getIpAddress() {
        return Optional.ofNullable(ipAddress);
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isPassedThrough() {
        return passedThrough;
    }

    public void setPassedThrough(boolean passedThrough) {
        this.passedThrough = passedThrough;
    }

    public List<Attribute<?>> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute<?>> list) {
        // Collections.unmodifiableList wraps the caller's list instead of copying it. Later
        // changes the caller makes to that list stay visible here, but adding or removing through
        // getAttributes throws UnsupportedOperationException.
        attributes = Collections.unmodifiableList(list);
    }

    public List<Attribute<?>> getReplyAttributes() {
        return replyAttributes;
    }

    public void setReplyAttributes(List<Attribute<?>> list) {
        replyAttributes = Collections.unmodifiableList(list);
    }

    /**
     * Empty until setErrorAttribute is called with a non-null attribute; passing null clears it
     * again.
     */
    public Optional<Attribute<?>> getErrorAttribute() {
        return Optional.ofNullable(errorAttribute);
    }

    public void setErrorAttribute(Attribute<?> errorAttribute) {
        this.errorAttribute = errorAttribute;
    }

    public List<Attribute<?>> getProxyAttributes() {
        return proxyAttributes;
    }

    public void setProxyAttributes(List<Attribute<?>> list) {
        proxyAttributes = Collections.unmodifiableList(list);
    }

    public List<Attribute<?>> getStateAttributes() {
        return stateAttributes;
    }

    public void setStateAttributes(List<Attribute<?>> list) {
        stateAttributes = Collections.unmodifiableList(list);
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public boolean isChallenged() {
        return challenged;
    }

    public void setChallenged(boolean challenged) {
        this.challenged = challenged;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isAddressAllowed() {
        return addressAllowed;
    }

    public void setAddressAllowed(boolean addressAllowed) {
        this.addressAllowed = addressAllowed;
    }

    /**
     * There is no matching getter, so this flag is only written.
     */
    public void setEapIdentity(boolean eapIdentity) {
        this.eapIdentity = eapIdentity;
    }

}
