/*
 * Hands out 1, 2, 3 and so on from one shared counter, and incrementAndGet keeps two concurrent
 * callers from ever getting the same value.
 */
package com.seltatix.indiafmradios;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes for PendingIntents and ids for notifications, unique in the process. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
