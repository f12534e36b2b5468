/*
 * The two rounds of a transaction login: password, then approval.
 */
package com.zenmetor.ubiquitous.auth;

enum TransactionPhase {
    INCEPTION,
    CHALLENGE
}
