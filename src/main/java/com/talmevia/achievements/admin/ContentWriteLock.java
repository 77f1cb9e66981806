package com.talmevia.achievements.admin;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The shared lock taken by writers of the achievements content, together with a generation counter
 * that is bumped on every content write.
 */
public final class ContentWriteLock {

    /**
     * One monitor shared by every content writer.
     */
    private static final Object LOCK = new Object();

    /** Bumped by every content write. */
    private static final AtomicLong GENERATION = new AtomicLong();

    private ContentWriteLock() {
    }

    public static Object lock() {
        return LOCK;
    }

    /**
     * The counter only grows, so a changed generation() value shows that some write happened in
     * between.
     */
    public static void changed() {
        GENERATION.incrementAndGet();
    }

    public static long generation() {
        return GENERATION.get();
    }
}
