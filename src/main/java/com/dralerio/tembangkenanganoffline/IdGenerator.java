package com.dralerio.tembangkenanganoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Two equal codes would let one pending request replace another,
 * so the count starts from the clock (seconds) and does not repeat the codes of an earlier run.
 */
final class IdGenerator {
    /**
     * Seconds rather than milliseconds keep the start inside int range.
     */
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    static int nextId() {
        // Atomic, so concurrent callers never get the same code.
        return next.getAndIncrement();
    }
}
