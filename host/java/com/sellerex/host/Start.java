package com.sellerex.host;

import android.view.ViewGroup;

import com.sellerex.brawlstars.GameApp;
import com.sellerex.brawlstars.pay.CommerceBridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start: Android starts the app by creating its launcher activity; here Robolectric is the
 * host. Starts the stand-in servers, serves the files of target/updates (if any) as the update
 * server's /client/android/, creates GameApp, reports which parts run, turns the main looper for
 * START_SECONDS more (default 8) with the app's log on stdout, then destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host.startServers();
        Path updates = Paths.get("target/updates");
        if (Files.isDirectory(updates)) try (var files = Files.list(updates)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Host.updates.put("/client/android/" + file.getFileName(), Files.readAllBytes(file));
        }
        System.out.println("== starting GameApp");
        ActivityController<GameApp> app = Robolectric.buildActivity(GameApp.class).setup();
        Host.turn(() -> false, 1500);
        System.out.println("== native store UI support: " + CommerceBridge.isNativeSupported());
        try (Socket relay = new Socket("127.0.0.1", 9339)) {
            System.out.println("== game TLS relay listening on 127.0.0.1:9339");
        }
        ViewGroup content = app.get().findViewById(android.R.id.content);
        System.out.println("== voice overlay added: " + (content.getChildCount() > 1));
        Host.turn(() -> false, 1000L * Integer.getInteger("START_SECONDS", 8));
        System.out.println("== stopping GameApp");
        app.pause().stop().destroy();
        Host.turn(() -> false, 200);
    }
}
