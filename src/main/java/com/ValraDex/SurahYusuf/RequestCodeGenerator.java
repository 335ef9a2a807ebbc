/*
 * Hands out 1, 2, 3 and so on from one process-wide atomic counter, so concurrent callers never
 * get the same code until the int wraps.
 */
package com.ValraDex.SurahYusuf;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, so PendingIntents that differ only in their extras are not merged.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
