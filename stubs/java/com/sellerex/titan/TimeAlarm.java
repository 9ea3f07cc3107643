package com.sellerex.titan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Stand-in for the engine's alarm receiver: the engine's local notifications are not rebuilt, so an alarm is only logged. */
public class TimeAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("titan", "alarm: " + intent);
    }
}
