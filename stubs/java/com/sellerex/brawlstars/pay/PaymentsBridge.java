package com.sellerex.brawlstars.pay;

import android.app.Activity;

import com.sellerex.titan.GameApp;

/** Stand-in for the payments (billing) side, which is not rebuilt: it finds nothing paid and is never busy. */
final class PaymentsBridge {
    private PaymentsBridge() {
    }

    static Activity game() throws Exception {
        Activity game = GameApp.getInstance();
        if (game == null) throw new IllegalStateException("no live game activity");
        return game;
    }

    static void onCommerceResume() {
    }

    static boolean uiBusy() {
        return false;
    }
}
