package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for Fabric's entry point: starting crash reporting is logged; nothing is reported anywhere. */
public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        StringBuilder names = new StringBuilder();
        for (Kit kit : kits) names.append(' ').append(kit.getClass().getSimpleName());
        Log.i("Fabric", "crash reporting started for " + context.getPackageName() + ":" + names);
    }
}
