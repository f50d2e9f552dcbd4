/*
 * Caches a supplier's result with double-checked locking on a volatile flag. The supplier runs at
 * most once unless it throws; a throw leaves the flag false, so the next get tries again.
 */
package ru.ralvotec.common.concurrency;

import java.util.function.Supplier;

/**
 * Thread-safe lazy value: the supplier runs once, on the first {@link #get()}.
 */
public final class Lazy<T> implements Supplier<T> {

    private final Supplier<T> supplier;
    private volatile boolean initialized;
    private T value;

    public Lazy(final Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T get() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    value = supplier.get();
                    // Set only after value is written, so the volatile write makes value visible
                    // to readers that then see true.
                    initialized = true;
                }
            }
        }
        return value;
    }
}
