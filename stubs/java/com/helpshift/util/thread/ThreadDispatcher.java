package com.helpshift.util.thread;

/** Stand-in for Helpshift's dispatcher interface, with the members HandlerExecutor implements. */
public interface ThreadDispatcher {
    void postToWorker(Runnable task);

    void runAndWait(Runnable task);

    void postToMain(Runnable runnable);
}
