/*
 * Hands out increasing request codes, starting at 1 in each process, atomically from any thread.
 */
package com.mivorio.dev842139.app982151;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents, so that intents that compare equal are not merged.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
