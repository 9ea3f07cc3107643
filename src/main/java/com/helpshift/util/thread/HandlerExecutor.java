package com.helpshift.util.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.helpshift.util.HSLog;

public class HandlerExecutor implements ThreadDispatcher {

    private Handler workerHandler;
    Handler mainHandler;

    private final Object lock = new Object();

    public HandlerExecutor(String name) {
        HandlerThread workerThread = new HandlerThread(name);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void postToWorker(Runnable task) {
        workerHandler.post(task);
    }

    /**
     * Run a task on the worker thread and block the calling thread till the
     * task is complete
     */
    @Override
    public final void runAndWait(Runnable task) {
        NotifyingRunnable notifyingRunnable = new NotifyingRunnable(task);
        // Serializes callers so only one runAndWait is blocked on the worker at a time.
        synchronized (lock) {
            workerHandler.post(notifyingRunnable);
            synchronized (notifyingRunnable.syncLock) {
                try {
                    // If the task already finished before syncLock was taken, a wait would never
                    // be woken, so the flag skips it. Calling this from the worker thread itself
                    // blocks forever, since the task sits behind the blocked caller.
                    if (!notifyingRunnable.isFinished) {
                        notifyingRunnable.syncLock.wait();
                    }
                } catch (InterruptedException e) {
                    // On interrupt the method returns without the task having run or finished.
                    HSLog.e("Helpshift_NotiRunnable", "Exception in NotifyingRunnable", e, null);
                }
            }
        }
    }

    /**
     * Run on main thread without returning any result to calling thread
     */
    @Override
    public final void postToMain(final Runnable runnable) {
        // Going through the worker queue means the runnable reaches main only after worker tasks
        // posted earlier have been taken.
        postToWorker(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(runnable);
            }
        });
    }

}
