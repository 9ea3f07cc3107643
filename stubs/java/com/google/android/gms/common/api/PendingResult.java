/*
 * Play services' abstract PendingResult answers through await or setResultCallback, not
 * then/value/failure.
 */
package com.google.android.gms.common.api;

import java.util.function.Consumer;

/** Stand-in for a Play services pending result: answered once, with a value or a failure. */
public final class PendingResult<R> {
    private R value;
    private Exception failure;
    private boolean done;
    private Consumer<PendingResult<R>> waiter;

    public void complete(R result, Exception error) {
        Consumer<PendingResult<R>> next;
        synchronized (this) {
            value = result;
            failure = error;
            done = true;
            next = waiter;
        }
        if (next != null) next.accept(this);
    }

    public void then(Consumer<PendingResult<R>> next) {
        synchronized (this) {
            if (!done) {
                waiter = next;
                return;
            }
        }
        next.accept(this);
    }

    public R value() {
        return value;
    }

    public Exception failure() {
        return failure;
    }
}
