package com.lantavel.shakira;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the app runs, for pending intents' request codes.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {}


    public static int nextId()
    { return lastId.incrementAndGet(); }
}
