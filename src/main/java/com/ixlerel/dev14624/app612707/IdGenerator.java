/*
 * Process-wide counter; the first id is 1 and numbering restarts with each new process.
 */
package com.ixlerel.dev14624.app612707;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, a new one on every call.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
