/*
 * Four push kinds: DIRECT, CHALLENGE, CHALLENGE_INTERACTIVE and IFRAME.
 */
package com.zenmetor.ubiquitous.settings;

public enum PushType {
    DIRECT,
    CHALLENGE,
    CHALLENGE_INTERACTIVE,
    IFRAME
}
