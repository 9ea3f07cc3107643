package com.sellerex.titan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game engine's activity (the engine itself is not rebuilt): one game thread,
 * a content view whose queueEvent runs on that thread (there is no GL here), and the device
 * verification result recorded and logged. Loads the engine's native library stand-in.
 */
public class GameApp extends Activity {
    private static final String TAG = "titan";
    private static final ExecutorService GAME_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GameThread");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile GameApp instance;

    static {
        System.loadLibrary("titan");
    }

    /** The last result handed to setDeviceVerificationResult, null before one arrives. */
    public volatile String deviceVerification;

    protected GameApp(Class<? extends BroadcastReceiver> alarmReceiver, Object unused) {
    }

    public static GameApp getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(new GameView(this));
        Log.i(TAG, "engine created: " + getClass().getName());
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public void runOnGameThread(Runnable runnable) {
        GAME_THREAD.execute(runnable);
    }

    public void setDeviceVerificationResult(boolean basicIntegrity, boolean advancedIntegrity, String message) {
        String result = basicIntegrity + ", " + advancedIntegrity + ", " + message;
        Log.i(TAG, "device verification on " + Thread.currentThread().getName() + ": " + result);
        deviceVerification = result;
    }

    /** The engine's game view: queued events run on the game thread. */
    public static final class GameView extends GLSurfaceView {
        public GameView(Context context) {
            super(context);
        }

        @Override
        public void queueEvent(Runnable runnable) {
            GAME_THREAD.execute(runnable);
        }
    }
}
