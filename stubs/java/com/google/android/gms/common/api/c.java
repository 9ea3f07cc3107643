package com.google.android.gms.common.api;

import android.content.Context;

/** Stand-in for the Play services API client (obfuscated name): e is the context that requests run for. */
public final class c {
    public final Context e;

    public c(Context context) {
        e = context;
    }
}
