package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.auth.AuthResult;

class AuthResultOrdinals {

    static final int[] ordinalCodes = new int[AuthResult.values().length];

    static {
        try { ordinalCodes[AuthResult.APPROVED.ordinal()] = 1; } catch (NoSuchFieldError e) {}
        try { ordinalCodes[AuthResult.FAILED.ordinal()] = 2; } catch (NoSuchFieldError e) {}
        try { ordinalCodes[AuthResult.TIMED_OUT.ordinal()] = 3; } catch (NoSuchFieldError e) {}
        try { ordinalCodes[AuthResult.INCONCLUSIVE.ordinal()] = 4; } catch (NoSuchFieldError e) {}
    }

}
