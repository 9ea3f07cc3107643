/*
 * Drives the GameApp activity through Robolectric against the host's stub servers, which are
 * started before each test. It checks what start-up and tear-down leave in the log, in the content
 * view and on the local relay port. It checks that work posted to the game thread runs only while
 * an activity is alive. It also checks that device verification stores either the attestation
 * result or its error text. The logged helper, which other tests in this package share, searches
 * the captured entries of one log tag for a substring.
 */
package com.sellerex.brawlstars;

import android.view.ViewGroup;

import com.sellerex.brawlstars.pay.CommerceBridge;
import com.sellerex.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {
    @Before
    public void servers() throws Exception {
        Host.startServers();
        // Clearing the captured log stops entries from an earlier test from satisfying logged.
        ShadowLog.clear();
    }

    public static boolean logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(part));
    }

    @Test
    public void startRunsEveryPartAndStopEndsLicensingAndVoice() throws Exception {
        ActivityController<GameApp> controller = Robolectric.buildActivity(GameApp.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Right after setup the content view has one child; a second one arrives later and is
        // checked below.
        assertEquals(1, content.getChildCount());
        // The licensing result arrives asynchronously, so the test waits up to 2000 ms for the
        // refused line.
        assertTrue(Host.turn(() -> logged("licensing", "refused"), 2000));
        assertTrue(logged("Fabric", "Crashlytics CrashlyticsNdk"));
        assertTrue(logged("bs8bootstrap", "nothing patched"));
        assertTrue(Host.turn(() -> CommerceBridge.isNativeSupported() == 1, 2000));
        // A successful connection to port 9339 shows that start-up left the relay listening on
        // loopback.
        try (Socket relay = new Socket("127.0.0.1", 9339)) {
            assertTrue(relay.isConnected());
        }
        // The second child of the content view is added asynchronously, so the test waits for it.
        assertTrue(Host.turn(() -> content.getChildCount() == 2, 2000));
        controller.pause().stop().destroy();
        assertTrue(logged("licensing", "stopped"));
        // After destroy, the static instance on com.sellerex.titan.GameApp reads null.
        assertTrue(com.sellerex.titan.GameApp.getInstance() == null);
    }

    @Test
    public void postToGameThreadRunsOnTheGameThreadOnlyWhileAGameLives() throws Exception {
        ActivityController<GameApp> controller = Robolectric.buildActivity(GameApp.class).setup();
        GameApp game = controller.get();
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);
        game.postToGameThread(() -> {
            thread.set(Thread.currentThread().getName());
            ran.countDown();
        });
        // The latch proves the task ran, and the thread name then ties it to the thread called
        // GameThread.
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        assertEquals("GameThread", thread.get());
        controller.pause().stop().destroy();
        CountDownLatch dropped = new CountDownLatch(1);
        game.postToGameThread(dropped::countDown);
        // After destroy a posted task must not run: the latch is still at one when the 300 ms wait
        // ends.
        assertFalse(dropped.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void verifyDeviceReportsTheAttestationOrItsErrorOnTheGameThread() throws Exception {
        ActivityController<GameApp> controller = Robolectric.buildActivity(GameApp.class).setup();
        GameApp game = controller.get();
        // A 32-byte nonce is accepted, and the outcome is written to deviceVerification as text
        // separated by commas, with a JSON object third.
        game.verifyDevice(new byte[32]);
        assertTrue(Host.turn(() -> game.deviceVerification != null, 3000));
        assertTrue(game.deviceVerification.startsWith("true, false, {"));
        // The attestation JSON must carry the nonce that was passed in, in its encoded form.
        assertTrue(game.deviceVerification.contains("\"nonce\":\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=\""));
        assertTrue(logged("titan", "device verification on GameThread"));
        game.deviceVerification = null;
        // A 4-byte nonce is below the 16-byte minimum, so the stored text carries the error code
        // and message in place of a JSON object.
        game.verifyDevice(new byte[4]);
        assertTrue(Host.turn(() -> game.deviceVerification != null, 3000));
        assertEquals("false, false, FAILED: error_code=10, msg=nonce must be at least 16 bytes, got 4",
                game.deviceVerification);
        controller.pause().stop().destroy();
    }
}
