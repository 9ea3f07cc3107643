/*
 * Turns a pending result into a task that stores its value in the given response.
 */
package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.safetynet.b;
import com.google.android.gms.tasks.Task;

/** Stand-in for Play services' pending-result-to-task helper (obfuscated name). */
public final class s {
    private s() {
    }

    public static Task<b.a> a(PendingResult<String> pending, final b.a response) {
        final Task<b.a> task = new Task<>();
        pending.then(result -> {
            if (result.failure() != null) task.fail(result.failure());
            else {
                response.result = result.value();
                task.succeed(response);
            }
        });
        return task;
    }
}
