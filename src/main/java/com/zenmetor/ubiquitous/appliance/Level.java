/*
 * Three-valued level: none, success or failure.
 */
package com.zenmetor.ubiquitous.appliance;

public enum Level {
    NONE,
    SUCCESS,
    FAILURE
}
