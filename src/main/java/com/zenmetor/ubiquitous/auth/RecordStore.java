package com.zenmetor.ubiquitous.auth;

/**
 * Holds the pending two-phase authentications under their RADIUS State.
 */
public interface RecordStore {

    void put(String authenticationId, AuthRecord record);

    AuthRecord get(String authenticationId);

    AuthRecord remove(String authenticationId);

}
