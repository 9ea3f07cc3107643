package com.sellerex.titan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the engine's licence check. Its licence server always refuses: the refusal is
 * logged and the game goes on. onDestroy stops a check that has not answered yet.
 */
public class GoogleAppLicensing {
    private static final String TAG = "licensing";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable answer;

    public GoogleAppLicensing(Activity activity, PlatformCallbacks callbacks, String publicKey, boolean strict) {
        Log.i(TAG, "licence check asked for " + activity.getPackageName());
        answer = () -> Log.w(TAG, "licence check refused: the licence server answered NOT_LICENSED");
        handler.post(answer);
    }

    public void onDestroy() {
        handler.removeCallbacks(answer);
        Log.i(TAG, "licence check stopped");
    }
}
