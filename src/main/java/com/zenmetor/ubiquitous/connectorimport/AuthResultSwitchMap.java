package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.auth.AuthResult;

class AuthResultSwitchMap {
    static final int[] resultIndex = new int[AuthResult.values().length];

    static {
        try {
            resultIndex[AuthResult.APPROVED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            resultIndex[AuthResult.INCONCLUSIVE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            resultIndex[AuthResult.TIMED_OUT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            resultIndex[AuthResult.FAILED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
