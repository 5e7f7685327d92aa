package com.mivorio.dev706653.app1030015;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each caller a new int, for notification ids and PendingIntent request codes that must not
 * collide within the process.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
