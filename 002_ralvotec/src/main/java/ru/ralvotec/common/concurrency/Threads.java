package ru.ralvotec.common.concurrency;

/**
 * Thread helpers.
 */
public final class Threads {

    private Threads() {
    }

    /**
     * Sleeps without a checked exception. An interrupt ends the sleep early and keeps the thread's
     * interrupt flag set.
     */
    public static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
