package com.zenmetor.ubiquitous.auth;

/**
 * Record of a transaction authentication: the password was checked, a transaction awaits approval.
 */
final class TransactionState extends AuthRecord {

    TransactionPhase state = TransactionPhase.INCEPTION;
    String transactionId;

    TransactionState(String id) {
        super(id);
    }

}
