package com.torvevio.libye.elynaapp;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-wide increasing ids, e.g. for PendingIntent request codes. */
public class UniqueIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    /** The next id, starting at 1. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
