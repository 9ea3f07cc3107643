package com.sellerex.brawlstars;

import android.util.Log;

import com.sellerex.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.Socket;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {
    @Before
    public void servers() throws Exception {
        Host.startServers();
        ShadowLog.clear();
    }

    static boolean logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(part));
    }

    @Test
    public void startRunsEveryPartAndStopEndsLicensing() throws Exception {
        ActivityController<GameApp> controller = Robolectric.buildActivity(GameApp.class).setup();
        assertTrue(Host.turn(() -> logged("licensing", "refused"), 2000));
        assertTrue(logged("Fabric", "Crashlytics CrashlyticsNdk"));
        assertTrue(logged("bs8bootstrap", "nothing patched"));
        try (Socket relay = new Socket("127.0.0.1", 9339)) {
            assertTrue(relay.isConnected());
        }
        controller.pause().stop().destroy();
        assertTrue(logged("licensing", "stopped"));
    }
}
