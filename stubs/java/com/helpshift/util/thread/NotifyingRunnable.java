package com.helpshift.util.thread;

/** Stand-in for Helpshift's NotifyingRunnable: runs its task, then marks it finished and wakes whoever waits on syncLock. */
public class NotifyingRunnable implements Runnable {
    public final Object syncLock = new Object();
    public boolean isFinished;
    private final Runnable task;

    public NotifyingRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } finally {
            synchronized (syncLock) {
                isFinished = true;
                syncLock.notifyAll();
            }
        }
    }
}
