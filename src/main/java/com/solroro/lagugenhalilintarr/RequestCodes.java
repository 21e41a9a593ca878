/*
 * An atomic counter starting at 1000 gives distinct ints even across threads; the first call
 * returns 1001.
 */
package com.solroro.lagugenhalilintarr;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
