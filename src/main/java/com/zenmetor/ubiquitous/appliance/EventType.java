/*
 * Kinds of login event, from attempt through IP address block.
 */
package com.zenmetor.ubiquitous.appliance;

public enum EventType {
    ATTEMPT,
    LOGIN,
    PASSTHROUGH,
    FAILED,
    IP_ADDRESS_BLOCK
}
