package com.helpshift.util;

import android.util.Log;

/** Stand-in for Helpshift's logger: errors go to the app's log. */
public final class HSLog {
    private HSLog() {
    }

    public static void e(String tag, String message, Throwable error, Object[] extras) {
        Log.e(tag, message, error);
    }
}
