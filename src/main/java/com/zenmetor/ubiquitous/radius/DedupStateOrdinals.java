package com.zenmetor.ubiquitous.radius;

import org.aaa4j.radius.server.DeduplicationCache;

class DedupStateOrdinals {

    static final int[] stateCodes = new int[DeduplicationCache.Result.State.values().length];

    static {
        try { stateCodes[DeduplicationCache.Result.State.IN_PROGRESS_REQUEST.ordinal()] = 1; } catch (NoSuchFieldError e) {}
        try { stateCodes[DeduplicationCache.Result.State.CACHED_RESPONSE.ordinal()] = 2; } catch (NoSuchFieldError e) {}
    }

}
