/*
 * Checks the two queues of HandlerExecutor. Worker tasks run on a thread carrying the name given
 * to the constructor. runAndWait returns only after the earlier worker tasks and its own task have
 * finished. Tasks posted to main run later, on the test thread, once the looper is turned.
 */
package com.helpshift.util.thread;

import com.sellerex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HandlerExecutorTest {
    @Test
    public void workerTasksRunInOrderAndMainRunsAfterThem() throws Exception {
        HandlerExecutor executor = new HandlerExecutor("hs-worker");
        List<String> seen = new CopyOnWriteArrayList<>();
        executor.postToWorker(() -> {
            sleep(100);
            seen.add("worker:" + Thread.currentThread().getName());
        });
        executor.postToMain(() -> seen.add("main:" + Thread.currentThread().getName()));
        // runAndWait does not return until the 100 ms worker task is done, so both entries exist
        // when the next line checks.
        executor.runAndWait(() -> seen.add("waited"));
        assertEquals(List.of("worker:hs-worker", "waited"), seen);
        // The main task has not run yet, so the test waits up to 2000 ms for it to add the third
        // entry.
        assertTrue(Host.turn(() -> seen.size() == 3, 2000));
        assertEquals("main:" + Thread.currentThread().getName(), seen.get(2));
    }

    /**
     * The interruption is wrapped in an unchecked exception so this helper can be called inside a
     * Runnable lambda.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
