package com.sellerex.host;

import android.os.Looper;

import com.sellerex.stubs.GameServer;
import com.sellerex.stubs.UpdateServer;
import com.sellerex.stubs.VoiceServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and the tests: the stand-in servers on 127.0.0.1 at the ports the
 * settings name (started once), and the main looper turned in real and simulated time.
 */
public final class Host {
    public static GameServer game;
    public static VoiceServer voice;
    public static UpdateServer updates;

    private Host() {
    }

    public static synchronized void startServers() throws Exception {
        if (game != null) return;
        game = new GameServer(Integer.getInteger("bs8.game.port"), "game");
        voice = new VoiceServer(Integer.getInteger("bs8.voice.port"), "game");
        updates = new UpdateServer(443);
    }

    /** Turns the main looper, 10 ms of real and simulated time a step, until done or ms have passed. */
    public static boolean turn(BooleanSupplier done, long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
