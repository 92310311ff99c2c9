/*
 * Hands out increasing int codes from one shared counter; the clock seed keeps its low 32 bits,
 * and the counter wraps past Integer.MAX_VALUE.
 */
package com.calrera.muraioffline;

import java.util.concurrent.atomic.AtomicInteger;

/** PendingIntent request codes; seeded from the clock so that codes differ from an earlier process's. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
