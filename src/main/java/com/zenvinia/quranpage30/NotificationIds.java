/*
 * Hands out increasing ids from one atomic counter shared by all threads.
 */
package com.zenvinia.quranpage30;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids (request codes) that differ on every call, so PendingIntents made with them stay apart. */
public class NotificationIds {
    private static final AtomicInteger last = new AtomicInteger();

    public static int nextId() {
        // The first id is 1, and the atomic increment never gives two callers the same id.
        return last.incrementAndGet();
    }
}
