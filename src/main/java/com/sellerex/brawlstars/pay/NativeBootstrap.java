package com.sellerex.brawlstars.pay;

/** Loads the native bootstrap library and exposes its patch entry point. */
public final class NativeBootstrap {
    static {
        System.loadLibrary("bs8bootstrap");
    }

    public static native int patch();
}
