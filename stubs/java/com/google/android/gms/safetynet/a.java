package com.google.android.gms.safetynet;

import android.app.Activity;

import com.google.android.gms.common.api.c;

/** Stand-in for the SafetyNet entry point (obfuscated name): a client for the activity. */
public final class a {
    private a() {
    }

    public static c a(Activity activity) {
        return new c(activity);
    }
}
