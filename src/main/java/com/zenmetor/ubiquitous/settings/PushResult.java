/*
 * Four push results, with the same constants as OperationOutcome.
 */
package com.zenmetor.ubiquitous.settings;

public enum PushResult {
    APPROVED,
    TIMED_OUT,
    FAILED,
    INCONCLUSIVE
}
