/*
 * Counts up from 1 with an AtomicInteger, so concurrent callers each get a different value without
 * locking. The count restarts with every process.
 */
package com.mivorio.dev127586.app859697;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents which differ only in their extras are not
 * matched to one another.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** A request code not handed out before in this process. */
    static int next() {
        return lastId.incrementAndGet();
    }
}
