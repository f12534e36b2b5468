/*
 * Four outcomes an operation can end with, from APPROVED to INCONCLUSIVE.
 */
package com.zenmetor.ubiquitous.settings;

public enum OperationOutcome {
    APPROVED,
    TIMED_OUT,
    FAILED,
    INCONCLUSIVE
}
