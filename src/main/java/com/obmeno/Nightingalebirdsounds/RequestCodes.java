package com.obmeno.Nightingalebirdsounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents for the same component do not replace
 * each other.
 */
public final class RequestCodes {
    /**
     * Codes start at 1000 and count up within one process. getAndIncrement gives concurrent
     * callers different codes.
     */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
