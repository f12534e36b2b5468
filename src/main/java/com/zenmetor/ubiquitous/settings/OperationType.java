/*
 * Kinds of operation, with DIRECT as the only constant.
 */
package com.zenmetor.ubiquitous.settings;

public enum OperationType {
    DIRECT
}
