/*
 * Play services' abstract Task is completed through TaskCompletionSource, not public succeed/fail.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Play services task: listeners run on the given activity's main thread once the task ends. */
public final class Task<R> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean done;
    private R result;
    private Exception failure;

    /**
     * Listeners stay registered; Play services drops activity-scoped ones when the activity stops.
     */
    public Task<R> a(final Activity activity, final OnSuccessListener<? super R> listener) {
        return listen(() -> activity.runOnUiThread(() -> {
            if (failure == null) listener.onSuccess(result);
        }));
    }

    public Task<R> a(final Activity activity, final OnFailureListener listener) {
        return listen(() -> activity.runOnUiThread(() -> {
            if (failure != null) listener.onFailure(failure);
        }));
    }

    public void succeed(R value) {
        end(value, null);
    }

    public void fail(Exception error) {
        end(null, error);
    }

    private Task<R> listen(Runnable listener) {
        synchronized (this) {
            if (!done) {
                pending.add(listener);
                return this;
            }
        }
        listener.run();
        return this;
    }

    private void end(R value, Exception error) {
        List<Runnable> ready;
        synchronized (this) {
            result = value;
            failure = error;
            done = true;
            ready = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable listener : ready) listener.run();
    }
}
