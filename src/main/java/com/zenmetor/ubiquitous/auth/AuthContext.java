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

    private final Endpoint packet;

    private String username;
    private String domain;
    private String state;
    private String nonce;
    private BindType session;
    private byte[] signature;
    private String challengeId;
    private String deviceId;
    private String pushToken;
    private String transactionId;
    private String otp;
    private String pin;

    private boolean approved;
    private boolean denied;
    private List<Attribute<?>> attributes;
    private List<Attribute<?>> replyAttributes;
    private Attribute<?> errorAttribute;
    private List<Attribute<?>> proxyAttributes;
    private List<Attribute<?>> stateAttributes;
    private boolean retryable;
    private boolean challenged;
    private boolean encrypted;
    private boolean rejected;
    private boolean eapIdentity;

    /**
     * Create a new <em>AuthContext</em>.
     */
    public AuthContext(Endpoint packet) {
        this.packet = packet;
        attributes = List.of();
        replyAttributes = List.of();
        proxyAttributes = List.of();
        stateAttributes = List.of();
    }

    /**
     * @return The endpoint provided at instantiation
     */
    public Endpoint getPacket() {
        return packet;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    public void setState(String state) {
        this.state = state;
    }

    public Optional<String> getNonce() {
        return Optional.ofNullable(nonce);
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public Optional<BindType> getSession() {
        return Optional.ofNullable(session);
    }

    public void setSession(BindType session) {
        this.session = session;
    }

    public Optional<byte[]> getSignature() {
        return Optional.ofNullable(signature);
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public Optional<String> getChallengeId() {
        return Optional.ofNullable(challengeId);
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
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

    public Optional<String> getTransactionId() {
        return Optional.ofNullable(transactionId);
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Optional<String> getOtp() {
        return Optional.ofNullable(otp);
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public Optional<String> getPin() {
        return Optional.ofNullable(pin);
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isDenied() {
        return denied;
    }

    public void setDenied(boolean denied) {
        this.denied = denied;
    }

    public List<Attribute<?>> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute<?>> list) {
        attributes = Collections.unmodifiableList(list);
    }

    public List<Attribute<?>> getReplyAttributes() {
        return replyAttributes;
    }

    public void setReplyAttributes(List<Attribute<?>> list) {
        replyAttributes = Collections.unmodifiableList(list);
    }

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

    public boolean isRejected() {
        return rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public void setEapIdentity(boolean eapIdentity) {
        this.eapIdentity = eapIdentity;
    }

}
